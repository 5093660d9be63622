/*
 * Holds the identity name read from a claims response. It is null until it is set.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice;

public class ClaimsPrincipal {
    private String m_identityName;

    public String getIdentityName() {
        return m_identityName;
    }

    public void setIdentityName(String identityName) {
        m_identityName = identityName;
    }

}
