package com.pelvaro.work.deliveryservices.storeservice.parser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Metadata for a wrapped mobile app. This metadata is from a Citrix wrapped
 * application and conveys additional information.
 * 
 */

public class ManifestMAM
{
	/**
	 * This is only the starting size of the policy list, which grows as needed.
	 */
	private static final int INITIAL_ARRAYLIST_CAPACITY = 3;
	private static final String KEY_APP_ID = "AppID";
	public HashMap<String, String>  m_map;
	public ArrayList<String> m_policyList;
	
	/**
	 * Constructor
	 */
	public ManifestMAM()
	{
		m_map = new HashMap<String, String>();
		m_policyList = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
	}
	
	/*
	 * Gets the package name from this manifest
	 * @return The package name corresponding to the mam
	 */
	public String getPkgName()
	{
		// The package name is the AppID entry, or null when the map has no such key.
		return m_map.get(KEY_APP_ID);
	}
}
