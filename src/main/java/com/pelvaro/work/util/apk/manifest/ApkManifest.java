/*
 * Holds what was read from one filter block: required features, screen attributes set to false,
 * library names and configuration requirements, each in its own list. The parser fills the public
 * lists directly, and ApplicationFilter reads them through the getters. The getters return the
 * same list objects, so a change made through either path is seen by both.
 */
package com.pelvaro.work.util.apk.manifest;

import java.util.ArrayList;

public class ApkManifest {

	public ArrayList<ManifestUsesFeature> m_feature = null;
	public ArrayList<String> m_notsupportedscreens = null;
	public ArrayList<String> m_library = null;
	public ArrayList<String> m_configuration = null;

	private static final int INITIAL_ARRAYLIST_CAPACITY = 3;

	public ApkManifest() {
		m_feature = new ArrayList<ManifestUsesFeature>(INITIAL_ARRAYLIST_CAPACITY);
		m_notsupportedscreens = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
		m_library = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
		m_configuration = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
	}

	public ArrayList<ManifestUsesFeature> getUsesFeatureList() {
	    return m_feature;
	}

	public ArrayList<String> getNotSupportedScreenList() {
		return m_notsupportedscreens;
	}

	public ArrayList<String> getUsesLibraryList() {
		return m_library;
	}

	public ArrayList<String> getconfigurationList() {
			return m_configuration;
	}

	/**
	 * One uses-feature entry. Its fields are package-private so the parser can set them directly.
	 * The defaults (no name, version 0, required) stand for any attribute the element omits.
	 */
	public static final class ManifestUsesFeature {
			String m_attsName;
			int m_attsGlEsVersion = 0;
			boolean m_bRequired = true;

			public String geName()
			{
				return m_attsName;
			}

			public int getGlEsVersion()
			{
				return m_attsGlEsVersion;
			}

			public boolean getRequired()
			{
				return m_bRequired;
			}
	}
}
