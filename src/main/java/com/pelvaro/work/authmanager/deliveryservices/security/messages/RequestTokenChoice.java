package com.pelvaro.work.authmanager.deliveryservices.security.messages;

/**
 * Protocol location pair object.
 */
public class RequestTokenChoice
{
    /**
     * Public and mutable. When Read fills these fields, a missing element gives "" rather than
     * null.
     */
    public String m_protocol;
    public String m_location;

    /**
     * Constructor.
     *
     * @param protocol Protocol description
     * @param location Location URL
     */
    public RequestTokenChoice(String protocol, String location)
    {
        m_protocol = protocol;
        m_location = location;
    }
}
