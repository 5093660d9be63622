/*
 * Turns a SAX event stream of resource XML into Resource objects and hands each finished one to
 * the callback given at construction. characters collects text into one shared buffer, and
 * startElement clears that buffer. endElement then copies the text of the element just closing
 * into the matching field of the current Resource. startElement creates a new Resource at each
 * resource tag and switches between two modes for property tags. Inside a properties block,
 * property ids go onto a stack and the next value end tag pops them. Outside it, a property whose
 * key attribute matches the position marker makes its value the subscription position. All of this
 * is mutable instance state, so one handler serves one parse at a time.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import android.util.Base64;

import com.pelvaro.work.log.Logger;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Resource parser callback implementation.
 * 
 */
public class ResourcesContentHandler implements ContentHandler
{

	// Elements
	private final static String ResourceElementName					= "resource";
	/**
	 * These names and the constants below are compared with localName using equals, so tag
	 * matching is case-sensitive and ignores the namespace URI and prefix.
	 */
	private final static String ClientTypeElementName				= "clienttype";
	private final static String EnabledElementName					= "enabled";
	private final static String KeywordElementName					= "keyword";
	private final static String LaunchIcaElementName				= "launchica";
	private final static String ImageElementName					= "image";
	private final static String SubscriptionActionsElementName		= "subscriptionactions";
	private final static String IdElementName						= "id";
	private final static String LinkElementName						= "link";
	private final static String TitleElementName					= "title";
	private final static String SummaryElementName					= "summary";
	private final static String PathElementName						= "path";
	private final static String ContentLocationElementName			= "contentlocation";
	private final static String SSOFollowMeDataElementName 			= "followmedataaccess";
	private final static String SSOAccessOneTimeTicketElementName	= "accessonetimeticket";
	private final static String FileExtensionElementName			= "fileextension";
	private final static String ResourceTypeElementName				= "resourcetype";
	private final static String FeaturedElementName 				= "featured";
	/**
	 * Used in two roles, the subscription position text and each header property's value, which
	 * endElement tells apart by the two mode flags.
	 */
	private final static String SubscriptionValueElementName		= "value";
	
	// MAM
	private final static String PropertiesElementName		        = "properties";
	private final static String PropertyElementName		            = "property";	
	/**
	 * The ids below are matched against this attribute's value with equalsIgnoreCase, so the
	 * letter case of an id in the XML does not matter.
	 */
	private final static String PropertyIdAttrName		            = "propertyId";
    private final static String PropertyIdAttrPackageDownloadurl    = "MamDownloadURL"; 
    private final static String PropertyIdAttrPublicStoreurl        = "MamPublicStoreURL";
    private final static String PropertyIdAttrExcludeDeviceTypes    = "MamExcludeDeviceTypes";
    private final static String PropertyIdAttrPackageminPlatform    = "MamMinPlatform";
    /**
     * Values for this id, the public store URL and the APK manifest are Base64-decoded in
     * endElement, while every other id stores its raw text.
     */
    private final static String PropertyIdAttrMamPolicies           = "MamPolicies";
    private final static String propertyIdAttrMamAppIdPkg           = "MamAppID";
    private final static String propertyIdAttrMamAppType            = "MamAppType";
    private final static String propertyIdAttrMamPkgID              = "MamPackageID";
    private final static String propertyIdAttrPackageMaxPlatform    = "MamMaxPlatform";
    private final static String propertyIdAttrMamApkManifest        = "MamApkManifest";
    private final static String propertyIdAttrMamPublicKeyHash      = "MamPublicKeyHash";    
    private final static String propertyIdAttrMDXApplicationType    = "MDXApplicationType";
    private final static String propertyIdAttrMamWrappingTimestamp  = "MamWrappingTime";
    private final static String propertyIdAttrMamToolsVersion       = "MamToolsVersion";
    private final static String propertyIdAttrMamAppVersionCode     = "MamAppVersionCode";
    
    // offering data
    private final static String WorkFlowEnabledElementName			 		= "workflowenabled";
	private final static String WorkFlowWithoutClientInteractionElementName = "workflowwithoutclientinteraction";
	private final static String MachinePowerOffElementName 			 		= "machinepoweroff";
	private final static String SubscriptionQuestionURLElementName			= "subscriptionquestionurl";
    private final static String SubscriptionReasonTextElementName			= "subscriptionreasontext";
	private final static String SubscriptionResponseReasonElementName		= "subscriptionresponsereason";
	
	
	// subscription status
	private final static String SubscriptionStatusElementName	= "subscriptionstatus";
    public final static String SubscriptionStatusApproved		= "approved";
    public final static String SubscriptionStatusPending		= "pending";
    public final static String SubscriptionStatusSubscribed 	= "subscribed";
    public final static String SubscriptionStatusPendingUnsubscribe = "pendingUnsubscribe";
    public final static String SubscriptionStatusSubscribedPendingUnsubscribe = "subscribedPendingUnsubscribe";
    public final static String SubscriptionStatusDenied 	 	= "denied";
    public final static String SubscriptionStatusNotSubscribed	= "notSubscribed";
    public final static String SubscriptionStatusMissingSubscription = "MissingSubscription";
    public final static String SubscriptionStatusConflictingSubscriptionState = "ConflictingSubscriptionState";
    public final static String SubscriptionStatusGeneralDataStoreConflict = "GeneralDataStoreConflict";
    public final static String SubscriptionStatusGeneralWorkflowConflict = "GeneralWorkflowConflict";
    
    // Others
	private final static String SubscriptionPositionAttrName	= "key";
	/**
	 * A property outside a properties block whose key attribute equals this string marks its value
	 * element as the subscription position.
	 */
	private final static String SubscriptionPositionAttrValue	= "dazzle:position";
	private final static String SubscriptionIdElementName		= "subscriptionid";
	
	// Const values
	private final static String TrueExpression					= "true";	
	/**
	 * This is the only tag whose end leaves the buffer intact. For example,
	 * <subscriptionactions><url>U</url></subscriptionactions> keeps "U" after </url>, so
	 * subscriptionactions stores "U" plus any text that follows the url tag.
	 */
	private final static String UrlElementName 					= "url";
	
	
	// Others
	private final static int ALLOC_SIZE	= 256;
	
	// Locals
	private boolean m_bLookingForSubscriptionPosition;
	/**
	 * Shared text buffer, appended by characters and cleared at every start tag and at every end
	 * tag except url; 256 is only its initial capacity.
	 */
	private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);	
	private IResourceParserCallback m_resourceParsedCallback;
	/**
	 * The Resource being filled, replaced at each resource start tag. Every data element is
	 * expected inside a resource, since endElement writes into this field without a null check.
	 */
	private Resource m_resource;
	
	
	/**
	 * True between the properties start and end tags, and selects the stack-based handling of
	 * property and value tags.
	 */
	private boolean m_bParsingProperties;
    /**
     * Ids of header properties waiting for their value, created lazily at the first properties tag
     * and reused afterwards.
     */
    private Stack<String> stack;
	/**
	 * Construct instance of ResourcesContentHandler.
	 */
	public ResourcesContentHandler(IResourceParserCallback callback)
	{
		// A null callback fails here, with message "callback", instead of at the first resource
		// end tag.
		if (callback == null)
			throw new IllegalArgumentException("callback");

		m_resourceParsedCallback = callback;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text node across several calls, so chunks are appended: "Mail" then "
		// App" gives "Mail App".
		m_element.append(ch, start, length);
	}

	/**
	 * Nothing is left to deliver, because each resource was already passed to the callback at its
	 * own end tag.
	 */
	@Override
	public void endDocument() throws SAXException
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// Only the reference is replaced; the previous Resource was already handed to the callback
		// at its end tag.
		if (ResourceElementName.equals(localName))
		{
			// new resource element, new resource data object
			m_resource = new Resource();
		}
		else if (PropertyElementName.equals(localName))
		{ 
			// new property, this can be header property or the property of subscription	
	        if (m_bParsingProperties){ //  properties is in header
    	        // new property, look for type attribute
    	          if (atts.getIndex(PropertyIdAttrName) != -1) {
    	            // Only properties that carry propertyId push an id, and each value end tag
    	            // pops one, so ids pair with values in document order.
    	            String attrValue = atts.getValue(PropertyIdAttrName);
    	            stack.push(attrValue);
    	          }
	        }
	        else
	        {
	        	// property is in subscription
				String value = atts.getValue(SubscriptionPositionAttrName);
				// A missing key attribute gives null, which makes equals false and clears the
				// flag.
				m_bLookingForSubscriptionPosition = SubscriptionPositionAttrValue.equals(value);
						        
	        }
	      } 
	      else if (PropertiesElementName.equals(localName))
	      {
	    	  m_bParsingProperties = true;
	          // save application launch params coming as child elements of properties
	          if (stack == null ){	 
	            stack = new Stack<String>();
	          }
	          else{
	            // Clearing drops ids left unpaired by an earlier properties block, so they cannot
	            // pair with this block's values.
	            stack.clear();
	          } 
	      }
		
		// This runs for every start tag. Together with the clear in endElement, a parent element
		// only sees text that follows its last child, apart from text kept from a url child.
		m_element.setLength(0);
	}

	/**
	 * Dispatches on the closing tag's local name through one if-else chain, so at most one branch
	 * runs per tag. Value is tested for the position case before the header-property case, and the
	 * value and property branches also depend on the mode flags.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Passes the finished Resource on; the handler keeps its reference until the next resource
		// start tag.
		if (ResourceElementName.equals(localName))
		{
		    // end of resource element, trigger callback.
			m_resourceParsedCallback.onResourceParsed(m_resource);
		}
		
		// Client type
		else if (ClientTypeElementName.equals(localName))
		{
			// Repeated clienttype tags each add to the list rather than replacing it; keyword and
			// fileextension behave the same way.
			m_resource.m_clientTypes.add(m_element.toString());
		}
		
		// Keyword
		else if (KeywordElementName.equals(localName))
		{
			m_resource.addKeyWord(m_element.toString());
		}
		
		// Enabled
		else if (EnabledElementName.equals(localName))
		{
			// The comparison is exact and case-sensitive: "true" sets the flag, while "True" or "
			// true" with leading whitespace leaves it false.
			m_resource.m_bEnabled = m_element.toString().equals(TrueExpression);
		}
		
		// LaunchIca
		else if (LaunchIcaElementName.equals(localName))
		{
			m_resource.m_launchIcaUrl = m_element.toString();
		}
	
		// Image
		else if (ImageElementName.equals(localName))
		{
			m_resource.m_imageUrl = m_element.toString();
		}
		
		// subscribe action
		else if (SubscriptionActionsElementName.equals(localName))
		{
			// Only url is interesting for us.
			m_resource.m_subscribeUrl = m_element.toString();
		}
		else if (IdElementName.equals(localName))
		{
			m_resource.m_id = m_element.toString();
		}
		
		// link
		else if (LinkElementName.equals(localName))
		{
			m_resource.m_link = m_element.toString();
		}
		
		// title
		else if (TitleElementName.equals(localName))
		{
			m_resource.m_title = m_element.toString();
		}
		
		// summary
		else if (SummaryElementName.equals(localName))
		{
			m_resource.m_summary = m_element.toString();
		}
		
		// path
		else if (PathElementName.equals(localName))
		{
			m_resource.m_path = m_element.toString();
		}
		
		// content location
		else if (ContentLocationElementName.equals(localName))
		{
			m_resource.m_contentLocation = m_element.toString();
		}
		
		// subscription status
		else if (SubscriptionStatusElementName.equals(localName))
		{
			m_resource.m_subscriptionStatus = m_element.toString();
		}
		
		// subscription id
		else if (SubscriptionIdElementName.equals(localName))
		{
			m_resource.m_subscriptionId = m_element.toString();
		}
		// Subscription position
		else if (SubscriptionValueElementName.equals(localName) && m_bLookingForSubscriptionPosition)
		{
			// This branch is reached only while the enclosing property carried the position key,
			// so other subscription values are ignored.
			m_resource.m_subscriptionPosition = m_element.toString();
		}
		else if (m_bLookingForSubscriptionPosition && PropertyElementName.equals(localName))
		{
		    // end of property element, if looking for position while
		    // getting this, reset filter.
			m_bLookingForSubscriptionPosition = false;
		} 
		// MAM properties
		else if (SubscriptionValueElementName.equals(localName) && m_bParsingProperties)
		{
			// The id is popped before comparing, so an id that matches none of the branches below
			// is still consumed along with its value.
			String strValue = stack.pop() ;
			if(strValue.equalsIgnoreCase(PropertyIdAttrPackageDownloadurl)){
				m_resource.m_propertyDownloadURL = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(PropertyIdAttrPublicStoreurl)){
				// offering is base64 encoded, so decode here.
				try {
					// Android's Base64.decode throws IllegalArgumentException for input with bad
					// padding, which the catch below handles.
					byte[] bURL = Base64.decode(m_element.toString(), Base64.DEFAULT);
					// new String(byte[]) decodes the bytes with the platform default charset.
					m_resource.m_propertyPublicStoreURL = new String (bURL);
				} catch (IllegalArgumentException iae) {
				// if we can not decode as Base64, most likely it is not encoded.				 
					Logger.e("IllegalArgumentException", ""+iae.getMessage());
					// The fallback stores the undecoded text as the URL.
					m_resource.m_propertyPublicStoreURL = m_element.toString();
				}
			}
			else if(strValue.equalsIgnoreCase(PropertyIdAttrExcludeDeviceTypes)){
				m_resource.m_propertyMamExcludeDeviceTypes = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(PropertyIdAttrPackageminPlatform)){
				m_resource.m_propertyMamMinPlatform = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(PropertyIdAttrMamPolicies)){
				try {
					byte[] policies = Base64.decode(m_element.toString(), Base64.DEFAULT);					
					// On a decode failure nothing is assigned, so the policies field keeps
					// whatever value it held before.
					m_resource.m_propertyMamPolicies = new String (policies);
				} catch (IllegalArgumentException iae) {
				// if we can not decode as Base64, most likely it is not encoded.
					Logger.e("IllegalArgumentException", ""+iae.getMessage());
				}
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamAppIdPkg)){
				m_resource.m_propertyMAMAppPkg = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamAppType)){
				m_resource.m_propertyMamAppType = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamPkgID)){
				m_resource.m_propertyMamPkgID = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrPackageMaxPlatform)){
				m_resource.m_propertyMamMaxPlatform = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamApkManifest)){
				try {
					// Unlike the two decoded cases above, a failure here sets the manifest to an
					// empty string and logs only at debug level.
					byte[] apkManifest = Base64.decode(m_element.toString(), Base64.DEFAULT);
					m_resource.m_propertyMamApkManifest = new String (apkManifest);
				} catch (IllegalArgumentException iae) {
				// if we can not decode as Base64, most likely it is not encoded or empty.
					m_resource.m_propertyMamApkManifest = "";
					Logger.d("IllegalArgumentException", ""+iae.getMessage());
				}
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamPublicKeyHash)){
				m_resource.m_propertyMamPublicKeyHash = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMDXApplicationType)){
		    	m_resource.m_propertyMDXApplicationType = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamWrappingTimestamp)){
				m_resource.m_propertyMamWrappingTimestamp = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamToolsVersion)){
				m_resource.m_propertyMamToolsVersion = m_element.toString();
			}
			else if(strValue.equalsIgnoreCase(propertyIdAttrMamAppVersionCode)){
				m_resource.m_propertyMamAppVersionCode = m_element.toString();
			}			
		}
		
		else if (PropertiesElementName.equals(localName))
	    {
	    	// Ends header mode, so later value tags count as header values only after a new
	    	// properties tag starts.
	    	m_bParsingProperties = false;
	    }
		else if (SSOAccessOneTimeTicketElementName.equals(localName))
		{
			// The presence of the element alone enables the flag; its text, even when empty,
			// becomes the pre-launch URL.
			m_resource.m_bSSOEnabled = true;
			m_resource.m_preLaunchServiceURL = m_element.toString();
		}
		else if(FileExtensionElementName.equals(localName))
		{			
			m_resource.m_fileTypeExtensions.add(m_element.toString());
		}
		else if (SSOFollowMeDataElementName.equals(localName))
		{
			// As with the one-time ticket, the presence of the element sets the flag and its text
			// becomes the URL.
			m_resource.m_bDataSSOEnabled = true;
			m_resource.m_fmdSAMLUrl = m_element.toString();
		}
		else if (ResourceTypeElementName.equals(localName))
		{			
			m_resource.m_resourceType = m_element.toString();
		}		
		else if (FeaturedElementName.equals(localName))
		{			
			// Uses the same exact-match rule as enabled; the workflow flags below follow it too.
			m_resource.m_bFeatured = m_element.toString().equals(TrueExpression);		
		}
		else if (WorkFlowEnabledElementName.equals(localName))
		{
			m_resource.m_bWorkFlowEnabled = m_element.toString().equals(TrueExpression);					
		}
		else if (WorkFlowWithoutClientInteractionElementName.equals(localName))
		{			
			m_resource.m_bWorkFlowWithoutClientInteraction = m_element.toString().equals(TrueExpression);					
		}
		else if (MachinePowerOffElementName.equals(localName))
		{
			m_resource.m_machinePowerOffUrl = m_element.toString();
		}
		else if ( SubscriptionQuestionURLElementName.equals(localName))
		{			
			m_resource.m_subscriptionQuestionURL = m_element.toString();
		}
		else if (SubscriptionReasonTextElementName.equals(localName))
		{			
			m_resource.m_subscriptionReason = m_element.toString();
		}
		else if (SubscriptionResponseReasonElementName.equals(localName))
		{			
			m_resource.m_subscriptionResponseReason = m_element.toString();
		}

		// The text of a url element is kept for the enclosing element.
		if (!UrlElementName.equals(localName))
		{
			// Clear the builder for next element.
			m_element.setLength(0);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
	}

	/**
	 * Whitespace that the parser reports as ignorable never reaches the text buffer.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
	}

	@Override
	public void skippedEntity(String name) throws SAXException
	{
	}

	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
	}
}
