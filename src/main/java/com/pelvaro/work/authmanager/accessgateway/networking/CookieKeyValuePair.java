package com.pelvaro.work.authmanager.accessgateway.networking;

import java.io.Serializable;

/**
 * Represents one of the cookies attached to the Access Gateway authentication data.
 * Simple Key/Value pair store.
 */
public class CookieKeyValuePair implements Serializable
{
    /**
     * Changing this value makes instances serialized with the current value unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String m_value; // Can be null
    /**
     * Both fields stay null after the no-argument constructor, and getCookieHeader then writes the
     * pair as "null=null;".
     */
    private String m_name;

    /**
     * Constructor.
     * @param name The key.
     */
    public CookieKeyValuePair(String name)
    {
        this.m_name = name;
    }

    /**
     * Constructor.
     * @param name Key
     * @param value Value
     */
    public CookieKeyValuePair(String name, String value)
    {
        this.m_name = name;
        this.m_value = value;
    }

    /**
     * Constructor.
     */
    public CookieKeyValuePair()
    {

    }

    /**
     * Gets the cookie value.
     *
     * @return Cookie value.
     */
    public String getValue()
    {
        return m_value;
    }

    /**
     * Gets the cookie name.
     *
     * @return Cookie name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the cookie name.
     *
     * @param name New name.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Updates the cookie value.
     *
     * @param value New value.
     */
    public void setValue(String value)
    {
        m_value = value;
    }
}
