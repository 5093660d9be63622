/*
 * Carries the identifiers and credentials used to open a connection; the fields are
 * package-visible, so same-package code sets them directly, and clone builds an independent copy.
 */
package com.tellelin.avenger.communication;

/**
 *    Holds the parameters used to open a connection.
 */
public class ConnectionParameters implements Cloneable
{
	String strongId, certDeviceId;
	String user, password, deviceId, token, pin;

	public Object clone()
	{
		// Each non-null field gets a new String with the same characters, and a null field stays
		// null in the copy.
		ConnectionParameters c = new ConnectionParameters ();
		c.strongId = strongId == null ? null : new String (strongId);
		c.certDeviceId = certDeviceId == null ? null : new String (certDeviceId);
		c.user = user == null ? null : new String (user);
		c.password = password == null ? null : new String (password);
		c.deviceId = deviceId == null ? null : new String (deviceId);
		c.token = token == null ? null : new String (token);
		c.pin = pin == null ? null : new String (pin);

		return c;
	}

        public String getCertDeviceId(){
                return certDeviceId;
        }

}
