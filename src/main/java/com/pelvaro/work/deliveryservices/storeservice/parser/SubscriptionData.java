/*
 * Carries a single public map from string keys to lists of string values.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subscription Data
 * 
 */
public class SubscriptionData {
    public HashMap<String, ArrayList<String>> m_propertyHashMap = new HashMap<String, ArrayList<String>>();    
}
