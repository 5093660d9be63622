/*
 * Holds the service endpoints and support contact strings that a parser fills in through setters.
 * Every field stays null until it is set. The MDM endpoint and the enrollment flag are not stored
 * here but in an MDMDeviceManagementServiceInfo. That object is created on first use by either MDM
 * setter, so the MDM getters must guard against it being absent.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

public class DSServiceEndpoints {
   
    private Endpoint m_resourcesEndpoint;
    private Endpoint m_resourcesAutoProvisionEndpoint;
    private Endpoint m_mamDeviceManagementServiceEndpoint;
    /**
     * Null until setMDMDeviceManagementServiceEndpoint or setMDMEnrollmentRequired is first
     * called, and shared by both.
     */
    private MDMDeviceManagementServiceInfo m_mdmDeviceManagementServiceInfo;
    private Endpoint m_policyServiceEndpoint;
    private Endpoint m_staTicketServiceEndpoint;
    private Endpoint m_keyManagementServiceEndpoint;
    private Endpoint m_shareFileTokenServiceEndpoint;
    private Endpoint m_tokenValidationServiceEndpoint;
    private Endpoint m_clientCertServiceEndpoint;
    private String m_GTAChatToken;
    private String m_GTATicketServiceEmail;
    private String m_SupportPhone;
    private String m_SupportEmail;
    
    
    public Endpoint getResourcesEndpoint() {
        return m_resourcesEndpoint;
    }
    
    public Endpoint getResourcesAutoProvisionEndpoint() {
        return m_resourcesAutoProvisionEndpoint;
    }

    public Endpoint getMAMDeviceManagementServiceEndpoint() {
        return m_mamDeviceManagementServiceEndpoint;
    }
    
    /**
     * Returns null both when the MDM info object was never created and when it exists but its
     * endpoint was never set.
     */
    public Endpoint getMDMDeviceManagementServiceEndpoint() {
        return m_mdmDeviceManagementServiceInfo != null ?
                m_mdmDeviceManagementServiceInfo.getMDMDeviceManagementServiceEndpoint()
                : null;
    }

    /**
     * Defaults to false when no MDM info exists; otherwise returns whatever flag the info object
     * holds, which is also false until set.
     */
    public boolean isMDMEnrollmentRequired() {
        boolean bMDMEnrollmentRequired = false;
        
        if (m_mdmDeviceManagementServiceInfo != null) {
          bMDMEnrollmentRequired = m_mdmDeviceManagementServiceInfo.isMDMEnrollmentRequired();
        }
        
        return bMDMEnrollmentRequired;
    }

    /**
     * Exposes the inner object itself, so changes a caller makes to it show up in the getters of
     * this class.
     */
    public MDMDeviceManagementServiceInfo getMDMDeviceManagementServiceInfo() {
        return m_mdmDeviceManagementServiceInfo;
    }
    
    /**
     * Its setter is setPolicyServiceEndpoint; the getter name has an extra "Device" prefix, as do
     * the key management and ShareFile token getters.
     */
    public Endpoint getDevicePolicyServiceEndpoint() {
        return m_policyServiceEndpoint;
    }

    public Endpoint getSTATicketServiceEndpoint() {
        return m_staTicketServiceEndpoint;
    }

    public Endpoint getDeviceKeyManagementServiceEndpoint() {
        return m_keyManagementServiceEndpoint;
    }
    
    public Endpoint getDeviceShareFileTokenServiceEndpoint() {
        return m_shareFileTokenServiceEndpoint;
    }
    
    public void setResourcesEndpoint(Endpoint resourcesEndpoint) {
        m_resourcesEndpoint = resourcesEndpoint;
    }

    public void setResourcesAutoProvisionEndpoint(Endpoint resourcesAutoProvisionEndpoint) {
        m_resourcesAutoProvisionEndpoint = resourcesAutoProvisionEndpoint;
    }
    
    public void setMAMDeviceManagementServiceEndpoint(Endpoint mamDeviceManagementServiceEndpoint) {
        m_mamDeviceManagementServiceEndpoint = mamDeviceManagementServiceEndpoint;
    }

    /**
     * Creating the info object on demand means the endpoint and enrollment flag can be set in
     * either order without losing the one set earlier.
     */
    public void setMDMDeviceManagementServiceEndpoint(Endpoint mdmDeviceManagementServiceEndpoint) {
        if (m_mdmDeviceManagementServiceInfo == null) {
            m_mdmDeviceManagementServiceInfo = new MDMDeviceManagementServiceInfo();
        }
        m_mdmDeviceManagementServiceInfo.setMDMDeviceManagementServiceEndpoint(mdmDeviceManagementServiceEndpoint);
    }
    
    /**
     * Like the endpoint setter, this creates the info object if needed and leaves an endpoint
     * stored earlier unchanged.
     */
    public void setMDMEnrollmentRequired(boolean value) {
        if(m_mdmDeviceManagementServiceInfo == null){
            m_mdmDeviceManagementServiceInfo = new MDMDeviceManagementServiceInfo();
          }
          m_mdmDeviceManagementServiceInfo.setMDMEnrollmentRequired(value);
  }            

    public void setPolicyServiceEndpoint(Endpoint policyServiceEndpoint) {
        m_policyServiceEndpoint = policyServiceEndpoint;
    }
    
    public void setSTATicketServiceEndpoint(Endpoint STATicketServiceEndpoint) {
        m_staTicketServiceEndpoint = STATicketServiceEndpoint;
    }
     
    public void setKeyManagementServiceEndpoint(Endpoint keyManagementServiceEndpoint) {
        m_keyManagementServiceEndpoint = keyManagementServiceEndpoint;
    }
    
    public void setShareFileTokenServiceEndpoint(Endpoint shareFileTokenServiceEndpoint) {
        m_shareFileTokenServiceEndpoint = shareFileTokenServiceEndpoint;
    }

    public Endpoint getClientCertServiceEndpoint() {
        return m_clientCertServiceEndpoint;
    }

    /**
     * Unlike the other Endpoint setters, the getter and setter for client cert and token
     * validation carry no "Device" prefix.
     */
    public void setClientCertServiceEndpoint(Endpoint clientServiceEndpoint) {
        this.m_clientCertServiceEndpoint = clientServiceEndpoint;
    }

    public String getGTAChatToken() {
        return m_GTAChatToken;
    }

    public void setGTAChatToken(String gtaChatToken) {
        this.m_GTAChatToken = gtaChatToken;
    }

    public String getGTATicketServiceEmail() {
        return m_GTATicketServiceEmail;
    }

    public void setGTATicketServiceEmail(String gtaTicketServiceEmail) {
        this.m_GTATicketServiceEmail = gtaTicketServiceEmail;
    }

    public String getSupportPhone() {
        return m_SupportPhone;
    }

    public void setSupportPhone(String phoneNumber) {
        this.m_SupportPhone = phoneNumber;
    }

    public String getSupportEmail() {
        return m_SupportEmail;
    }

    public void setSupportEmail(String email) {
        this.m_SupportEmail = email;
    }

    public Endpoint getTokenValidationServiceEndpoint() {
        return m_tokenValidationServiceEndpoint;
    }

    public void setTokenValidationServiceEndpoint(Endpoint tokenValidationServiceEndpoint) {
        this.m_tokenValidationServiceEndpoint = tokenValidationServiceEndpoint;
    }
}
