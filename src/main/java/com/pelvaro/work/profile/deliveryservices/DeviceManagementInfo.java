package com.pelvaro.work.profile.deliveryservices;

import java.net.URL;

/**
 * This class encapsulates all information required to support device management.
 */
public class DeviceManagementInfo
{
    //--------------------------------------------------------------------------------
    // Public class members
    //--------------------------------------------------------------------------------

    /**
     * Specifies if device has been successfully managed by device manager for user
     */
    public boolean bDeviceManagedForProfile = false;

    /**
     * Indicates if automatic device health check is required
     */
    public boolean bDeviceCheckRequired = false;

    /**
     * URL to the device management endpoint
     */
    public URL deviceManagementEndpointAddress = null;
    
    /**
     * URL to the key management service
     */
    public URL keyManagementServiceAddress = null;
    
    /**
     * URL to the ShareFile token service
     */
    public URL sharefileTokenServiceAddress = null;
    
    
    /**
     * Device id
     */
    public String deviceId = null;
}
