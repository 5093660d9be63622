package com.pelvaro.work.deliveryservices.storeservice.parser;

import android.text.TextUtils;

import com.pelvaro.mdx.lib.CitrixAppType;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the metadata for a resource that was returned as part of a
 * resource availability call.
 * 
 */
public class Resource
{
	private static final String AppTypeIca = "ica30";
	private static final String MobileAppTypeAndroid = "application/android";
	private static final String MobileAppTypeIos = "application/ios";
	private static final String ResourceTypeDesktop = "Citrix.MPS.Desktop";
	
	/**
	 * at any one time, we are generally interested in a small number of client types
	 */
	private static final int	INITIAL_ARRAYLIST_CAPACITY	= 3;	
	
	// Keywords for the app
	private static final String	FEATURED_KEYWORD			= "featured";
	private static final String	MOBILE_KEYWORD				= "mobile";
	private static final String	UNIKEY_KEYWORD				= "unikey";
	private static final String	VPN_KEYWORD					= "VPN";

	/* Delimiter between the parts of an MDX app version string */
	private static final String VERSION_DELIMITER = "_";

	public boolean		m_bEnabled;
	public ArrayList<String>	m_clientTypes;
	private ArrayList<String>	m_keywords;
	public String				m_id;
	public String				m_link;
	public String				m_title;
	public String				m_launchIcaUrl;
	public String				m_imageUrl;
	public String				m_subscribeUrl;
	public String m_machinePowerOffUrl;
	public String				m_summary;
	public String				m_path;
	public String m_contentLocation;
	public String				m_subscriptionId;
	public String				m_subscriptionPosition;
	public String				m_subscriptionStatus;
	public String				m_subscriptionQuestionURL;
	public String				m_subscriptionReason;
	public String				m_subscriptionResponseReason;
	public ArrayList<String>	m_fileTypeExtensions;
	public String				m_resourceType;
	public boolean				m_bFeatured;
	public boolean m_bWorkFlowEnabled;

	public boolean m_bWorkFlowWithoutClientInteraction;
	public String m_propertyDownloadURL;
	public String m_propertyPublicStoreURL;

	public String m_propertyMamPolicies;
	public String m_propertyMamMinPlatform;
	public String m_propertyMamExcludeDeviceTypes;
	public String m_propertyMamMaxPlatform;
	public String				m_propertyMAMAppPkg;
	public String				m_propertyMamAppType;
	public String				m_propertyMamPkgID;
	public String              m_propertyMamApkManifest;
	public String m_propertyMamWrappingTimestamp;
	public String m_propertyMamToolsVersion;
	public String m_propertyMamPublicKeyHash;
	public String m_propertyMDXApplicationType;
	public String m_propertyMamAppVersionCode;
	public boolean				m_bSSOEnabled;
	public String				m_preLaunchServiceURL;
	public String				m_fmdSAMLUrl;
	public boolean				m_bDataSSOEnabled;
	private boolean				m_bMobile;
	private boolean				m_bUnikey;
	private boolean				m_bVPNRequired;
	
	public enum ApplicationType
	{
		AppTypeUnknown,
		AppTypeIca,
		AppTypeContent,
		AppTypeMobileAndroid,
		AppTypeMobileIOS
	}

    /**
     * Every string field starts empty rather than null. getMAMAppPkg, getMAMAppPkgID,
     * getApplicationType and getSpecializedVersionString call methods on these fields directly.
     */
    public Resource()
    {
		m_clientTypes = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
		
		
		m_keywords = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
		m_id = new String();
		m_link = new String();
		m_title = new String();
		m_launchIcaUrl = new String();
		m_imageUrl = new String();
		m_subscribeUrl = new String();
		m_machinePowerOffUrl = new String();
		m_summary = new String();
		m_path = new String();
		m_contentLocation = new String();
		m_subscriptionId = new String();
		m_subscriptionPosition = new String();
		m_subscriptionStatus = new String();
		m_subscriptionQuestionURL = new String();
		m_subscriptionReason = new String();
		m_subscriptionResponseReason = new String();
		m_fileTypeExtensions = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
		m_resourceType = new String();

		m_bFeatured = false;
		m_bWorkFlowEnabled = false;
		m_bWorkFlowWithoutClientInteraction = false;

		m_propertyDownloadURL = new String();
		m_propertyPublicStoreURL = new String();

		m_propertyMamPolicies = new String();
		m_propertyMamMinPlatform = new String();
		m_propertyMamExcludeDeviceTypes = new String();
		m_propertyMamMaxPlatform = new String();
		m_propertyMAMAppPkg = new String();
		m_propertyMamAppType = new String();
		m_propertyMamPkgID = new String();
		m_propertyMamApkManifest = new String();
		m_propertyMamWrappingTimestamp = new String();
		m_propertyMamToolsVersion = new String();
		m_propertyMamPublicKeyHash = new String();
		m_propertyMDXApplicationType = new String();
		m_propertyMamAppVersionCode = new String();

		m_bSSOEnabled = false;
		m_preLaunchServiceURL = new String();
		m_fmdSAMLUrl = new String();

		m_bDataSSOEnabled = false;
		m_bMobile = false;
		m_bUnikey = false;
		m_bVPNRequired = false;
    }

	/**
	 * Get the public key hash stored in resource metadata.  This may be stored 
	 * as an integer or missing or otherwise unavailable.  Return 0 for any 
	 * situation where the data is unavailable or not a valid integer.
	 * @return The public key hash or 0.
	 */

	public int getMDXCertificateHash()
	{
		int hash = 0;
		try
		{
			// Empty, non-numeric or out-of-int-range text throws NumberFormatException and leaves
			// the hash at 0.
			hash = Integer.valueOf( m_propertyMamPublicKeyHash );
		}
		catch( NumberFormatException e )
		{
		}

		return hash;
	}

	/**
	 * Return the MDX application type as returned by the resource API.
	 * @return The MDX application type for the resource.
	 */
	public String getMDXApplicationType()
	{
		return m_propertyMDXApplicationType;
	}

	/**
	 * Return the wrapping timestamp as a possibly null string for the resource
	 * @return The wrapping timestamp or null if not specified or otherwise 
	 * unavailable.
	 */
	public String getMamWrappingTimestamp()
	{
		return m_propertyMamWrappingTimestamp;
	}

	/**
	 * Return the wrapping tool version as a possibly null string for the resource
	 * @return The wrapping tool version or null if not specified or otherwise
	 * unavailable.
	 */
	public String getMamToolsVersion()
	{
		return m_propertyMamToolsVersion;
	}

	/**
	 * Return the MAM application version id string.
	 * @return The MAM application version id string or null if not 
	 * specified or otherwise unavailable.
	 */

	public String getMamAppVersionCode()
	{
		return m_propertyMamAppVersionCode;
	}

	public String getImageURL()
	{
		return m_imageUrl;
	}

	public String getId()
	{
		return m_id;
	}

	public String getResourceDetailsUrl()
	{
		return m_link;
	}
	
	public String getSummary()
	{
		return m_summary;
	}
	
	public String getTitle()
	{
		return m_title;
	}
	
	public String getLaunchICAURL()
	{
		return m_launchIcaUrl;
	}
	
	public String getSubscriptionActionsURL()
	{
		return m_subscribeUrl;
	}

	public String getContentLocation()
	{
		return m_contentLocation;
	}

	public ArrayList< String > getClientTypes()
	{
		return m_clientTypes;
	}
	
	public void addKeyWord( String keyword )
	{
		// Matching is case-insensitive and the first match wins. Every keyword, recognised or not,
		// is kept in m_keywords. Flags set here are never cleared.
		if( MOBILE_KEYWORD.equalsIgnoreCase( keyword ) )
		{
			m_bMobile = true;
		}
		else if( FEATURED_KEYWORD.equalsIgnoreCase( keyword ) )
		{
			m_bFeatured = true;
		}
		else if( UNIKEY_KEYWORD.equalsIgnoreCase( keyword ) )
		{
			m_bUnikey = true;
		}
		else if( VPN_KEYWORD.equalsIgnoreCase( keyword ) )
		{
			m_bVPNRequired = true;
		}
		else if( "REQUIRED".equalsIgnoreCase( keyword ) )
		{
			Logger.d( "addKeyword", "Required keyword found for " + m_title );
		}
		
		m_keywords.add( keyword );
	}

	public ArrayList< String > getKeywords()
	{
		return m_keywords;
	}

	public boolean isMobile()
	{
		return m_bMobile;
	}
	
	public boolean isFeatured()
	{
		return m_bFeatured;
	}

	public boolean isUniKey()
	{
		return m_bUnikey;
	}

	public boolean isVPNRequired()
	{
		return m_bVPNRequired;
	}
	
	public String getPath()
	{
		return m_path;
	}
	
	public boolean getIsEnabled()
	{
		return m_bEnabled;
	}
	
	public String getSubscriptionPosition()
	{
		return m_subscriptionPosition;
	}
	
	public String getSubscriptionId()
	{
		return m_subscriptionId;
	}
	
	public String getsubscriptionStatus()
	{
		return m_subscriptionStatus;
	}
	
	public boolean isSubscriptionDenied()
	{
		// This is an exact, case-sensitive match on the status string.
		return "denied".equals( m_subscriptionStatus );
	}

	public String getPropertyDownloadURL()
	{
		return m_propertyDownloadURL;
	}

	public String getPropertyMamPolicies()
	{
		return m_propertyMamPolicies;
	}

	public String getPropertyMamMinPlatform()
	{
		return m_propertyMamMinPlatform;
	}
	
	public String getPropertyMamMaxPlatform()
	{
		return m_propertyMamMaxPlatform;
	}
	
	public String getPropertyMamExcludeDeviceTypes()
	{
		return m_propertyMamExcludeDeviceTypes;
	}
	
	public String getPropertyMamAppType()
	{
		return m_propertyMamAppType;
	}
	
	public boolean isSSOEnabled()
	{
		return m_bSSOEnabled;
	}

	public String getSSOPreLaunchServiceURL()
	{
		return m_preLaunchServiceURL;
	}
	
	public ArrayList<String> getSupportedFileTypeExtensions()
	{
		return m_fileTypeExtensions;
	}
	
	public String getMAMDownloadURL()
	{
		return m_propertyDownloadURL;
	}
	
	public String getMAMPublicStoreURL()
	{
		return m_propertyPublicStoreURL;
	}
	
	public String getMAMAppPkg()
	{
		// The value is trimmed on each read; the stored value keeps any surrounding whitespace.
		return m_propertyMAMAppPkg.trim();
	}

    public String getMAMAppPkgID()
    {
        return m_propertyMamPkgID.trim();
    }
	
	public String getMAMAppApkManifest()
	{
	    return m_propertyMamApkManifest;
	}
	
	public String getFmdSamlUrl()
	{
		return m_fmdSAMLUrl;
	}
	
	public boolean isSubscribedOrApproved()
	{
		// This is an exact, case-sensitive match, separate from the StoreFrontUtilities check that
		// isSubscribed uses.
		return "approved".equals( m_subscriptionStatus ) 
				|| "subscribed".equals( m_subscriptionStatus );
	}
	
	public boolean isDataSSOEnabled()
	{
		return m_bDataSSOEnabled;
	}

	public boolean isDesktop()
	{
		return ResourceTypeDesktop.equals( m_resourceType );
	}
	
	public String getResourceType()
	{
		return m_resourceType;
	}

	public String getMachinePowerOffURL()
	{
		return m_machinePowerOffUrl;
	}
	
	public boolean isWorkFlowEnabled()
	{
		return m_bWorkFlowEnabled;
	}

	/**
	 * Returns whether the resource can be subscribed to without user input for
	 * a question.
	 * @return True if it can be subscribed without user interaction, false if
	 * a user question/response would need to be asked.
	 */

	public boolean isWorkFlowWithoutClientInteraction()
	{
		return m_bWorkFlowWithoutClientInteraction;
	}

	public boolean isWorkFlowEnabledWithClientInteraction()
	{
		// True only when workflow is on and the resource is not flagged as subscribable without
		// client interaction.
		return m_bWorkFlowEnabled && !m_bWorkFlowWithoutClientInteraction;
	}

	public String getSubscriptionQuestionURL()
	{
		return m_subscriptionQuestionURL;
	}

	public String getSubscriptionReason()
	{
		return m_subscriptionReason;
	}

	public String getSubscriptionResponseReason()
	{
		return m_subscriptionResponseReason;
	}
	
	/**
	 * Collapses a backslash path: \Folder\Sub\App splits into "", "Folder", "Sub", "App" and gives
	 * Folder\Sub\App. Empty segments are skipped.
	 */
	public String getPNAgentEquivalentPath()
	{
		String finalPath = null;
		// split based on "\\"
		String[] nodes = getPath().split( "\\\\" );
		if( nodes != null )
		{
			finalPath = new String();

			int i = 1;
			int count = nodes.length;
			for( String element : nodes )
			{
				if( !element.equals( "" ) )
				{
					// Add the name
					finalPath += element;

					// A separator follows each non-empty segment except the last array element.
					// split drops trailing empty strings, so a trailing backslash leaves no
					// separator at the end.
					if( i < count )
					{
						finalPath += "\\";
					}
				}

				i++;
			}
		}
		
		// An empty path, or one made only of backslashes, ends here as "" and is returned as null.
		if( finalPath.equals( "" ) )
		{
			finalPath = null;
		}
		return finalPath;
	}

	public ApplicationType getApplicationType()
	{
		// Checks run in priority order: ica30 wins over the mobile types, and Android wins over
		// iOS. Content is considered only when there are no client types at all. The MAM app type
		// is matched as a substring, so any value containing application/android counts.
		ApplicationType appType = ApplicationType.AppTypeUnknown;

		List< String > clientTypes = getClientTypes();
		if( clientTypes.contains( AppTypeIca ) )
		{
			// it is a HDX app
			appType = ApplicationType.AppTypeIca;
		}
		else if( clientTypes.contains( MobileAppTypeAndroid )
				|| getPropertyMamAppType().contains( MobileAppTypeAndroid ) )
		{
			// it is a android mma
			appType = ApplicationType.AppTypeMobileAndroid;
		}
		else if( clientTypes.contains( MobileAppTypeIos )
				|| getPropertyMamAppType().contains( MobileAppTypeIos ) )
		{
			// it is a ios mma
			appType = ApplicationType.AppTypeMobileIOS;
		}
		else if( ( clientTypes.size() == 0 )
				&& !TextUtils.isEmpty( getContentLocation() ) )
		{
			String contentAddress = getContentLocation();
			// is a valid published content Uri
			if( UriUtils.isValidPublishedContentURI( contentAddress ) )
			{
				// Content also needs a non-empty location that UriUtils accepts; otherwise the
				// type stays unknown.
				appType = ApplicationType.AppTypeContent;
			}
		}
		return appType;
	}

	/**
	 * Determines if the user is subscribed to the resource.
	 * 
	 * @return True if the user is subscribe or there is no work flow setup for
	 *         the resource. If there is workflow and the subscription is denied
	 *         then returns false.
	 */
	public boolean isSubscribed()
	{
		// A disabled resource is never subscribed. An enabled one without workflow always is. With
		// workflow, the outcome depends on StoreFrontUtilities.isSubscribedOrApproved for the
		// current status.
		boolean isSubscribed = false;

		if( !getIsEnabled() )
		{
			Logger.e( "TAG", "Resource is disabled" );
		}
		else
		{
			if( isWorkFlowEnabled() )
			{
				// Check if alterative subscription is denied.
				String newSubscriptionStatus = getsubscriptionStatus();
				isSubscribed =
						StoreFrontUtilities
								.isSubscribedOrApproved( newSubscriptionStatus );
				if( !isSubscribed )
				{
					Logger.e( "TAG", "Resource subscription is denied" );
				}
			}
			else
			{
				isSubscribed = true;
			}
		}

		return isSubscribed;
	}

	public String getSpecializedVersionString()
	{
		// Builds the string that isAppVersionNewer compares: version code 3, tools version 4 and
		// timestamp 2 give "3_4_2". MDX-only apps, and apps with no version code, use the package
		// ID instead. m_propertyMDXApplicationType must be non-null here.
		String versionString;
		if (!TextUtils.isEmpty(m_propertyMamAppVersionCode)
				&& !m_propertyMDXApplicationType.equalsIgnoreCase(CitrixAppType.MDXONLY.name()))
		{
			versionString = m_propertyMamAppVersionCode + Resource.VERSION_DELIMITER + m_propertyMamToolsVersion
				+ Resource.VERSION_DELIMITER + m_propertyMamWrappingTimestamp;
		}
		else
		{
			/*If no app version code is provided or the app is MDX-only, the package ID is used.*/
			versionString = m_propertyMamPkgID;
		}

		return versionString;

	}

	/**
	 * Return true if a supplied candidate new version (app1) is newer (and thus, in our
	 * context, valid) than the comparsion old version (app2).  Version string might look
	 * like "3_4_2" or "3_4_234234343".  The first integer is the MAM app version code (indicating
	 * major version change, the second is the wrapping tools version, and the third is the
	 * wrapping timestamp.
	 * @param appName Name of app used for logging purposes only.
	 * @param app1 Candidate new app version string.
	 * @param app2 Old app version string.
	 * @return If app1 is newer than app2.
	 */

	public static boolean isAppVersionNewer(String appName, String app1, String app2)
	{
		// A null on either side gives false, and so do equal strings.
		boolean bNewer = false;
		// For now, tolerate null version strings (treated as not newer)
		if (app1 != null && app2 != null)
		{
			Logger.d("FIXME", "Comparing app version " + app1 +
					" vs " + app2 + " for " + appName);

			if (!app1.equals(app2))
			{
				// Defaults to a newer version
				bNewer = true;
				// Unequal strings start as newer. They stay newer whenever they can't be compared
				// part by part: one lacks the delimiter, the part counts differ, or a part is not
				// numeric.
				if (app1.contains(Resource.VERSION_DELIMITER) && app2.contains(Resource.VERSION_DELIMITER))
				{
					// Split it
					String[] a1 = app1.split(Resource.VERSION_DELIMITER);
					String[] a2 = app2.split(Resource.VERSION_DELIMITER);
					// Can't compare with lengths different
					if (a1.length == a2.length)
					{
						try
						{
							// Try to compare sub-elements
							for (int i = 0; i < a1.length; i++)
							{
								// Parts are compared as longs from left to right, and the first
								// differing part decides. "3_4_2" against "3_4_1" is newer;
								// "3_4_2" against "3_5_1" is not. Parts equal in value but not in
								// text, such as "3_04" against "3_4", leave the result as newer.
								long l1 = Long.valueOf(a1[i]);
								long l2 = Long.valueOf(a2[i]);
								if (l1 > l2)
								{
									// A higher sub-element decides: a1 is newer
									break;
								}
								if (l1 < l2)
								{
									// If a1 subelement is less that a2 subelement
									// we must be older
									bNewer = false;
									break;
								}
							}
						} catch (NumberFormatException e) {

						}
					}
				}
			}
			Logger.d("FIXME", "FIXME returning " + bNewer + " for " + appName);
		}

		return bNewer;
	}
}
