/*
 * Principal whose identity is the handle string alone: equals, hashCode and toString all use the
 * handle, while getName returns the separately stored name.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.security.Principal;

public class CitrixPrincipal implements Principal {

	private String name;
	private String handle;

	/**
	 * CitrixSSLSession passes the same string for both.
	 */
	CitrixPrincipal(String name, String handle) {
		this.name = name;
		this.handle = handle;
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof CitrixPrincipal) {
			return handle.equals(((CitrixPrincipal) another).handle);
		} else
			return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}

	@Override
	public String toString() {
		return handle;
	}

}
