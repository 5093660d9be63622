/*
 * Result of a key lookup; its Bundle of keys starts empty so lookups can add to it directly.
 */
package com.pelvaro.work.deliveryservices.keymanagementservice.result;

import android.os.Bundle;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class GetEncryptionKeysResult extends DeliveryServicesResult
{
    public Bundle m_keys = null;
    
    public GetEncryptionKeysResult()
    {
        m_keys = new Bundle();
    }
}
