/*
 * Outcome of the interface version query, carrying the version as a string.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_GetHtcMdmIfaceVersion extends OpResult
{
    String getResult_Version ();
}
