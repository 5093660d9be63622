/*
 * Outcome of reading XYZ, carrying the value as a string.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_GetXYZ extends OpResult
{
    String getResult_XYZ ();
}
