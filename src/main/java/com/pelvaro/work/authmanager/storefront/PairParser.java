/*
 * Turns a comma-separated list of name=value pairs into a map with trimmed, unquoted values.
 */
package com.pelvaro.work.authmanager.storefront;

import java.util.Hashtable;
import java.util.Map;

/**
 * Normalise name value pairs
 */
class PairParser {
    /**
     * Splits on every comma, then on the first '=' only. Entries without '=' are dropped, and a
     * repeated name keeps its last value. For example, realm="Store", reason = 'expired' gives
     * realm->Store and reason->expired.
     */
    public static Map<String,String> ParsePairs(String pairContainingString)
    {
        Hashtable<String,String> pairList = new Hashtable<String,String>();
        String[] keyValueSet = pairContainingString.split(",");
        for(String s : keyValueSet){
            String[] keyValuePair = s.split("=", 2);
            if (keyValuePair.length == 2){
                keyValuePair[0] = keyValuePair[0].trim();
                keyValuePair[1] = keyValuePair[1].trim();
                if (keyValuePair[1].contains("\""))
                {
                    keyValuePair[1] = keyValuePair[1].replace("\"", "");
                }
                else if(keyValuePair[1].contains("'"))
                {
                    keyValuePair[1] = keyValuePair[1].replace("'", "");
                }
                pairList.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        return pairList;
    }
}
