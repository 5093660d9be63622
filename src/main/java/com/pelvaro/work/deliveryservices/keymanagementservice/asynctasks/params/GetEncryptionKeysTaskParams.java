/*
 * Holds the package name that GetEncryptionKeysTask looks up keys for.
 */
package com.pelvaro.work.deliveryservices.keymanagementservice.asynctasks.params;

public class GetEncryptionKeysTaskParams
{
    public String m_packagename;
    
    public GetEncryptionKeysTaskParams(String packagename)
    {
        m_packagename = packagename;
    }
}
