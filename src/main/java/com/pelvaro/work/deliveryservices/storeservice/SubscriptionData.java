/*
 * Holder for a map from string keys to lists of strings, created empty so callers can add entries
 * without a null check.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionData
{
    public HashMap<String, ArrayList<String>> m_propertyHashMap;

    // Default Constructor Defination
    public SubscriptionData()
    {
        m_propertyHashMap = new HashMap<String, ArrayList<String>>();
    }
}
