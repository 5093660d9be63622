/*
 * Server kinds: MAM, MDM, both combined, or INAVLID.
 */
package com.pelvaro.work;

public enum ServerType
{
	MAM_TYPE, MDM_TYPE, MAM_MDM_TYPE, INAVLID
}
