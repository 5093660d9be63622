/*
 * Applies one configuration command from the server, all inside the constructor: it takes the
 * first command from the service handler, branches on its command code, and builds a Response with
 * status 0 when the branch finishes or 1 when any exception is caught. Codes 0 and 3 only log the
 * payload. Codes 4 and 7 parse a JSON app-management policy, record it in shared preferences,
 * replace the row in the policy content provider and broadcast. Code 12 turns the JSON
 * secure-browser section into a MobileAppPolicies XML document, which is stored and broadcast on
 * MDM servers, and passes bookmark and URL lists to the work-profile provider when that is
 * enabled. The only instance state is mBrowserPolicyXML, written by the code-12 branch.
 */
package com.tellelin.avenger.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.container.agent.provider.policy.PolicyMetaData;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Handles the SharePoint, app management and secure browser configuration received from the server
 * 
 */
public class ManagerSpConfig {
	final static Logger logger = new Logger("ManagerSpConfig");
	//For Secure Browser ++
	private static final String POLICY_WORXWEB_VERSION_NO 				= "1.0";
	/**
	 * Element names of the secure-browser XML built for code 12; the version constant is written
	 * as the text of the VersionNumber element.
	 */
	private static final String POLICY_WORXWEB_MOBILE_APP_POLICY_TAG	= "MobileAppPolicies";
	private static final String POLICY_WORXWEB_VERSION_NO_TAG			= "VersionNumber";
	private static final String POLICY_WORXWEB_POLICIES_TAG				= "Policies";
	private static final String POLICY_WORXWEB_POLICY_TAG				= "Policy";
	private static final String POLICY_WORXWEB_PRELOADED_BOOKMARKS      = "WorxWebPreloadBookmarks";
	private static final String POLICY_WORXWEB_HOMEPAGE                 = "WorxWebHomePageURL";	
	private static final String POLICY_WORXWEB_URL_RESTRICTION 		= "WorxWebURLRestrictions";
	private static final String POLICY_WORXWEB_METADATA_TAG 			= "PolicyMetadata";
	private static final String POLICY_WORXWEB_UI_CUSTOMIZATION 		= "WorxWebUICustomization";
	private static final String VALUE_UI_CUSTOMIZATION_HIDE_ALL         = "WWUX_HideAllControls";
	private static final String VALUE_UI_CUSTOMIZATION_HIDE_ADDRESS 	= "WWUX_HideAddressBar";
	private static final String VALUE_UI_CUSTOMIZATION_READ_ONLY_ADDRESS = "WWUX_ReadOnlyAddressBar";
	private static final String VALUE_UI_CUSTOMIZATION_ALL_VISIBLE      = "WWUX_AllControlsVisible";
	/**
	 * Action of the broadcast sent after a new secure-browser XML has been saved to shared
	 * preferences.
	 */
	private static final String POLICY_WORXWEB_CHANGED_ACTION    		= "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED";
    /**
     * Holds the XML text built by the code-12 branch; it stays null for other command codes or if
     * serialization throws first.
     */
    private String mBrowserPolicyXML;
	//For Secure Browser --

	/**
	 * Apply the configuration command and send the result back to the server
	 */
	public ManagerSpConfig(Context ctx, SHTP shtp, DynamicDataHandler data) {
		// This cast and the list lookup below run outside the try block, so a failure here leaves
		// the constructor without building any Response.
		SpConfigServiceHandler spService = (SpConfigServiceHandler) data
				.getDataHandler();
		String stringXmlConfig;

		List<SpConfigCommand> cmdListService = new ArrayList<SpConfigCommand>();
		cmdListService = spService.getCmdList();
		// Only the first command is handled; an empty list throws IndexOutOfBoundsException before
		// the reference is known.
		SpConfigCommand spConfCom = cmdListService.get(0);
		// Read before the try block so that both the success and the failure Response can carry
		// the same reference.
		Long reference = spConfCom.getReference();

		try {
			logger.d("spConfCom CommandCode :" + spConfCom.getCommandCode());
			logger.d("spConfCom getReference :" + spConfCom.getReference());
			logger.i("Inside ManagerSpConfig CommandCode:"
					+ spConfCom.getCommandCode() +" and Reference:"+spConfCom.getReference());

			if (spConfCom.getCommandCode() == 0
					|| spConfCom.getCommandCode() == 3) {

				// A null answer throws on length() here, which the outer catch turns into a
				// failure Response.
				stringXmlConfig = spConfCom.getAnswer();
				logger.d("share point Response (SHAREPOINT) stringXmlConfig = "
						+ stringXmlConfig + " and size = "
						+ stringXmlConfig.length());
				/* DLP configuration is no longer applied */
				logger.w("DLP is removed");
				
			} else if (spConfCom.getCommandCode() == 4 || spConfCom.getCommandCode() == 7) {

				// App-management policy branch; the answer is JSON despite the variable name.
				stringXmlConfig = spConfCom.getAnswer();
				logger.i("APP_MGMT Response (APP MANAGEMENT) stringXmlConfig = "
						+ stringXmlConfig + " and size = "+ stringXmlConfig.length());

				//if the policy is existing before, do not update it
				if (null != MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx) && MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx).equalsIgnoreCase(stringXmlConfig)) {
					// Stored payload equals this one (ignoring letter case): nothing is written or
					// broadcast, yet the success Response is still built.
					logger.i("In SharedPref :"+ MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx));
				} else {
					logger.i("Applying new app mgmt policy");
					// Saved before the provider is cleared and the JSON is parsed, so if parsing
					// later throws, this payload is still recorded, and resending the identical
					// payload takes the skip branch above.
					MDMSharedPrefUtils.setSharedPrefLocalNewPolicy(ctx, stringXmlConfig);
					
					// The provider is emptied and then given exactly one new row, so readers see
					// only the latest policy.
					ContentResolver resolver = ctx.getContentResolver();
					Uri uri = PolicyMetaData.CONTENT_URI;
					//delete the old policy at first
					resolver.delete(uri, null, null);
					
					// One ContentValues is shared by all entries, and a key is only ever set to 1,
					// never 0, so the result is an OR over entries: if entry 0 has copyPaste true
					// and entry 1 false, COPY_PASTE is still 1.
					ContentValues values = new ContentValues();
					
					// to read JSON data
					JSONObject jsonObject = new JSONObject(stringXmlConfig);

					// Path zdm.appmgmtpolicy.app_mgmt_configurations.app_mgmt_simple_configs; a
					// missing level throws JSONException after the provider was already cleared,
					// giving a failure Response.
					JSONArray jsonArray = jsonObject.getJSONObject("zdm").getJSONObject("appmgmtpolicy").
							getJSONObject("app_mgmt_configurations").getJSONArray("app_mgmt_simple_configs");
					
					//parse the content if policies available or clear SP policy if only empty policy
					if (jsonArray != null && jsonArray.length() > 0 ) {
						// Local flag 1 marks that at least one app-management configuration is in
						// force.
						MDMSharedPrefUtils.setSharedPrefLocalValue(ctx, 1);
						logger.i("(flag changed )Applying new app mgmt policy!!!!");
						
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jso = jsonArray.getJSONObject(i);

							// All six boolean keys must be present in every entry; a missing one
							// throws JSONException and aborts the whole command.
							if (jso.getBoolean("wipeOnJailbreak")) {
								values.put("WIPE_ON_JAILBREAK", 1);
							}

							if (jso.getBoolean("copyPaste")) {
								values.put("COPY_PASTE", 1);
							}

							if (jso.getBoolean("email")) {
								values.put("EMAIL_DOC", 1);
							}

							if (jso.getBoolean("printDocument")) {
								values.put("PRINT", 1);
							}

							if (jso.getBoolean("uploadToSharePoint")) {
								values.put("UPLOAD_TO_SP", 1);
							}

							if (jso.getBoolean("openInOtherApp")) {
								values.put("OPEN_IN", 1);
							}

						}

					} else {
						// An empty array leaves values empty, so the row inserted below carries no
						// flags and the local flag becomes 0.
						logger.i("Applying empty app mgmt policy!!!!");
						MDMSharedPrefUtils.setSharedPrefLocalValue(ctx, 0);
					}
					// Inserted in both cases, so an empty policy still replaces the old row.
					resolver.insert(uri, values);
					// Sent after the insert so that receivers querying the provider find the new
					// row.
					broadcastNewPolicy(ctx);
				}
			} else if (spConfCom.getCommandCode() == 12) {
				
				// Secure-browser branch: the JSON is converted to XML for the browser and to
				// bracketed list strings for the work profile.
				System.out.println("++++++++HANDLING SECURE BROWSER POLICIES++++++++");
				System.out.println("ManagerSpConfig: Secure Browser: "+ spConfCom.getCommandCode());

				stringXmlConfig = spConfCom.getAnswer();
				System.out.println("ManagerSpConfig: Secure browser stringXmlConfig = "+ stringXmlConfig + " and size = "+ stringXmlConfig.length());

    			//if the policy is existing before, do not update it
    			if (null != MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx) && MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx).equalsIgnoreCase(stringXmlConfig) &&
    					(null != MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(ctx) && !MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(ctx).isEmpty())) {
    				// Skips only when the value saved by the app-management branch equals this
    				// payload and a non-empty secure-browser XML is already stored.
    				logger.i("ManagerSpConfig: In SharedPref :"+ MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(ctx));
    			} else {
    			JSONObject jsonObject = new JSONObject(stringXmlConfig);
				// to read JSON data
				if (jsonObject.getJSONObject("zdm").getJSONObject("securebrowser") != null) {

					JSONArray jsonCategoriesArray = null;

					//        			create out own xml for all policies of secure browser
					XmlSerializer serializer = Xml.newSerializer();
					// The serializer writes into this StringWriter; its text is read only after
					// endDocument.
					StringWriter xmlWriter = new StringWriter();
					try {
						serializer.setOutput(xmlWriter);
						
						serializer.startDocument("UTF-8", true); // encoding and standalone flag
						serializer.startTag("", POLICY_WORXWEB_MOBILE_APP_POLICY_TAG);
						// Namespace declarations are written as plain attributes with an empty
						// namespace.
						serializer.attribute("", "xmlns", "http://www.pelvaro.com/MobileAppPolicies");
						serializer.attribute("", "xmlns:xsi",
						"http://www.w3.org/2001/XMLSchema-instance");
						serializer.attribute("", "xsi:schemaLocation",
						"http://www.pelvaro.com/MobileAppPolicies MobileAppPolicies.xsd");
						serializer.startTag("", POLICY_WORXWEB_VERSION_NO_TAG);
						serializer.text(POLICY_WORXWEB_VERSION_NO);
						serializer.endTag("", POLICY_WORXWEB_VERSION_NO_TAG);
						serializer.startTag("", POLICY_WORXWEB_POLICIES_TAG);
						
						// sb, bl and wl build JSON-like array strings for the work-profile bundle
						// separately from the XML; each starts with "[" so that length > 1 means
						// an item was added and "[]" after closing means empty.
						StringBuffer sb = new StringBuffer("[");
						JSONObject jsonSecureBrowserPolicy;
						StringBuffer bl = new StringBuffer("[");
						StringBuffer wl = new StringBuffer("[");
						
						//				        	 check if any Bookmarks policy available
						if ( jsonObject.getJSONObject("zdm").getJSONObject("securebrowser").has("Bookmarks")) {
							
							// A Bookmarks object must contain a categories array, or getJSONArray
							// throws and the command fails.
							jsonSecureBrowserPolicy = jsonObject.getJSONObject("zdm").getJSONObject("securebrowser").getJSONObject("Bookmarks");
							jsonCategoriesArray = jsonSecureBrowserPolicy.getJSONArray("categories");
							
							//Fetching Homepage URL from the JSON object only if we have other Bookmark data available
							if ( jsonSecureBrowserPolicy.has("homePage")) {
								
								// The home page is written as its own element before the bookmarks
								// element.
								String homepage = jsonSecureBrowserPolicy.getString("homePage");
								System.out.println("ManagerSpConfig : Homepage: " + homepage);
								serializer.startTag("", POLICY_WORXWEB_HOMEPAGE);
								serializer.text(homepage);
								serializer.endTag("", POLICY_WORXWEB_HOMEPAGE);
							}
							

							if (jsonSecureBrowserPolicy != null
									&& jsonCategoriesArray.length() > 0) {
								// Accumulates tuples across all categories and becomes the single
								// text node of the bookmarks element.
								String bookmarkTuples = "";
								
								//  		Bookmarks are sent in their own xml tag "WorxWebPreloadBookmarks" as comma-separated tuples
								serializer.startTag("", POLICY_WORXWEB_PRELOADED_BOOKMARKS);
								
								for (int i = 0; i < jsonCategoriesArray.length(); i++) {
									JSONObject listOfBookmarks = jsonCategoriesArray.getJSONObject(i);
									JSONArray bookmarkArray = listOfBookmarks.getJSONArray("bookmarkArray");
									String categoryName = listOfBookmarks.getString("name");

									// A leading slash is dropped, so "/Work" becomes "Work".
									if (categoryName.startsWith("/") && categoryName.length() >= 1) {
										categoryName = categoryName.substring(1);
									}
									// Names containing a comma are wrapped in quotes, and the
									// tuple below adds another pair, so "Docs, HR" appears in the
									// tuple as ""Docs, HR"".
									if (categoryName.contains(",")) {
										categoryName = "\""+ categoryName + "\"";
										logger.i("ManagerSpConfig: Folder/Category name - string contains a comma and hence we included it within quotes: "
														+ categoryName);
									} else {
										logger.i("ManagerSpConfig: Folder/Category name - string does not contain a comma: "
														+ categoryName);
									}
									logger.i("ManagerSpConfig: Category name:" + categoryName);
									if (bookmarkArray.length() > 0) {
										// separate from the bookmarks of the previous categories
										if (sb.length() > 1) {
											// Separates this category's first bookmark from
											// earlier categories in sb; categories without
											// bookmarks add nothing.
											sb.append(", ");
										}
										
										for (int j = 0; j < bookmarkArray.length(); j++) {
											
											if (j > 0 || !bookmarkTuples.isEmpty()) {
												bookmarkTuples +=",";
											}
											
											String bookmarkname = bookmarkArray.getJSONObject(j).getString("name").toString();
											String bookmarkurl = bookmarkArray.getJSONObject(j).getString("url").toString();
											
											//categoryName \"categoryName\",\"bookmarkname\"
											bookmarkTuples += "\"" + categoryName + "\", "+ "\"" + bookmarkname + "\", "+ bookmarkurl;

											// This quoting runs after the tuple was built, so it
											// affects only the sb string, not the XML text.
											if (bookmarkname.contains(",")) {
												bookmarkname = "\""+ bookmarkname + "\"";
												logger.i("ManagerSpConfig: String contains a comma and hence we included it within quotes: "+ bookmarkname);
											} else {
												logger.i("ManagerSpConfig: String does not contain a comma: "+ bookmarkname);
											} 
											
											System.out.println("ManagerSpConfig: bookmark name:"+ bookmarkname + " and url:"+ bookmarkurl);
											sb.append("{\"name\": \""+ bookmarkname + "\", \"url\": \""
													+ bookmarkurl + "\"}");
											if (j < bookmarkArray.length() - 1) {
												sb.append(", ");
											}
										}
															}
								}
								
								// Written only when the categories array is non-empty; otherwise
								// no bookmarks element appears.
								serializer.text(bookmarkTuples);
								serializer.endTag("", POLICY_WORXWEB_PRELOADED_BOOKMARKS);
							}

						}	
						
						//				 check if any UICustomization policy available
						if ( jsonObject.getJSONObject("zdm").getJSONObject("securebrowser").has("UICustomization")) {
							// hideURL true gives WWUX_HideAddressBar; a missing or false hideURL
							// gives WWUX_AllControlsVisible.
							serializer.startTag("", POLICY_WORXWEB_UI_CUSTOMIZATION);
							// 	uiObj= 	{"hideURL":true }
							JSONObject jsonObjectUICustom = jsonObject.getJSONObject("zdm")
							.getJSONObject("securebrowser").getJSONObject("UICustomization");
							boolean hasHideURL = jsonObjectUICustom.has("hideURL");
							if(hasHideURL && jsonObjectUICustom.getBoolean("hideURL")) {
								
								serializer.text(VALUE_UI_CUSTOMIZATION_HIDE_ADDRESS);
							}else {
							
								serializer.text(VALUE_UI_CUSTOMIZATION_ALL_VISIBLE);
							
							}

						    if(hasHideURL) Logger.i("ManagerSpConfig", "UICustom Key True value:" + jsonObjectUICustom.getBoolean("hideURL"));

						    serializer.endTag("", POLICY_WORXWEB_UI_CUSTOMIZATION);
						}
						
						//				 create XML tag of Blacklist and whitelist for URL Restriction block
						if ( jsonObject.getJSONObject("zdm").getJSONObject("securebrowser").has("BlacklistWhitelist")) {
							
							JSONArray jsonWL_URLArray, jsonBL_URLArray;
	    					String urlRestrictions = "";
	    					// A Whitelist takes precedence; Blacklist is read only when the
	    					// Whitelist key is absent, so at most one list reaches the XML and the
	    					// bundle.
	    					serializer.startTag("", POLICY_WORXWEB_URL_RESTRICTION);
	    					JSONObject jsonObjectBLWL = jsonObject.getJSONObject("zdm").getJSONObject("securebrowser").getJSONObject("BlacklistWhitelist");

	    					// parse whitelist first
	    					if (jsonObjectBLWL.has("Whitelist")) {
	    							JSONObject jsonObjectWL = jsonObjectBLWL.getJSONObject("Whitelist");
							    	jsonWL_URLArray = jsonObjectWL.getJSONArray("urlArray");
							    	
							    	if (jsonObjectWL != null && jsonWL_URLArray.length() > 0) {
										
										for (int i = 0; i < jsonWL_URLArray.length(); i++) { 
											System.out.println("ManagerSpConfig: JSON Whitelist URL: "+ jsonWL_URLArray.getString(i));
											wl.append("\"" + jsonWL_URLArray.getString(i)+ "\"");
											  if (i < jsonWL_URLArray.length()-1)
												  wl.append(", ");
													
											// Whitelist URLs get a "+" prefix: ["a.com","b.com"]
											// gives +a.com,+b.com in the XML and ["a.com",
											// "b.com"] in wl.
											if (i > 0 || !urlRestrictions.isEmpty()) {
												urlRestrictions +=",";
											}
											//	Prefix for this URL in the block is "+" for whitelist
											urlRestrictions +="+" + jsonWL_URLArray.getString(i);
										}
									}
									} else if (jsonObjectBLWL
											.has("Blacklist")) {
										
										//	    		Parse blacklist if there is no "Whitelist"
										JSONObject jsonObjectBL = jsonObjectBLWL.getJSONObject("Blacklist");
								    	jsonBL_URLArray = jsonObjectBL.getJSONArray("urlArray");
								    	
										if (jsonObjectBL != null && jsonBL_URLArray.length() > 0) {
											
											for (int i = 0; i < jsonBL_URLArray.length(); i++) {
												System.out.println("ManagerSpConfig: JSON Blacklist URL: "+ jsonBL_URLArray.getString(i));
												bl.append("\"" + jsonBL_URLArray.getString(i)+ "\"");
												  if (i < jsonBL_URLArray.length()-1)
													  bl.append(", ");
												
	
	
												// Blacklist URLs get a "-" prefix, so ["x.com"]
												// gives -x.com in the XML and ["x.com"] in bl.
												if (i > 0 || !urlRestrictions.isEmpty()) {
													urlRestrictions +=",";
												}
												//	Prefix for this URL in the block is "-" for blacklist
												urlRestrictions +="-" + jsonBL_URLArray.getString(i);
											}
										}
									}
	    					// Written as an empty element when the chosen list is empty or neither
	    					// list exists.
	    					serializer.text(urlRestrictions);
	    					serializer.endTag("", POLICY_WORXWEB_URL_RESTRICTION);
						}
						
						
						serializer.endTag("", POLICY_WORXWEB_POLICIES_TAG);
						// endDocument also closes the still-open MobileAppPolicies element.
						serializer.endDocument();
						mBrowserPolicyXML = xmlWriter.toString();
						
    					//Send broadcast that new policy is available so that secure browser module can make use of it
    					if (!mBrowserPolicyXML.isEmpty() && WorkUtils.getServerType(ctx) == ServerType.MDM_TYPE) {
    						MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(ctx, mBrowserPolicyXML);
							Logger.d("ManagerSpConfig", "Secure Browser Policy: " + mBrowserPolicyXML);
    						// Broadcast after the save so that the browser module reading shared
    						// preferences finds the new XML.
    						broadcastSecureBrowserPolicyChanged(ctx);
    						Logger.d("ManagerSpConfig", "Sent broadcast intent of changed Secure Browser policy: " + POLICY_WORXWEB_CHANGED_ACTION);
    					}
												
						// Lists are closed only here, which is what lets the "[]" checks below
						// detect lists that received nothing.
						sb.append("]");
						bl.append("]");
						wl.append("]");
						logger.i("ManagerSpConfig nameBookmakr pair list " + sb.toString() + " " +bl.toString());
						//Send Browser data to AW
						if (EMMUtil.isAWEnabled(ctx)) {
							Bundle bundle = new Bundle();
							if (!sb.toString().equals("[]")) {
								bundle.putString("Bookmarks", sb.toString());
							}    		
							if( !wl.toString().equals("[]")) {
								bundle.putString("Whitelist", wl.toString());
							}
							if( !bl.toString().equals("[]")) {	
								bundle.putString("Blacklist", bl.toString());
							}
							AndroidWorkProvider.getInstance().setChromeRestrictions(ctx, bundle);
						}
					} catch (Exception e) {
						// Any serializer or JSON error is rethrown here and caught by the outer
						// catch, which builds the failure Response.
						throw new RuntimeException("Secure browser policy transformation exception", e);
					}
					
				} else {
					logger.i("ManagerSpConfig: Applying empty secure policy!!!!");
    				MDMSharedPrefUtils.setSharedPrefLocalValue(ctx, 0);
				}
    			}
	        }  else {
	        	// Unrecognised codes go straight to the failure Response.
	        	throw new Exception("Unknown command " + spConfCom.getCommandCode());
	        }
			// Status 0 with the command's reference marks success.
			Response passResp = new Response(shtp, ServicesEnumeration.SP_CONFIG,
					0, reference);
		} catch (Exception e1) {
			logger.w("SP/APP Configuration failed");
			logger.w("", e1);
			// Status 1 marks failure for any exception thrown inside the try block.
			Response failResp = new Response(shtp, ServicesEnumeration.SP_CONFIG,
					1, reference);
		}
	}

	/**
	 * Tells listeners that the policy provider holds a new app-management row; called only after
	 * the insert.
	 */
	private void broadcastNewPolicy(Context ctx) {
		Intent intent = new Intent("com.tellelin.avenger.action.NEWPOLICY");
		ctx.sendBroadcast(intent);
	}
    
    /**
     * Tells the secure-browser module that new XML is in shared preferences; called only after the
     * XML has been saved.
     */
    private void broadcastSecureBrowserPolicyChanged(Context ctx) {
		Intent intent = new Intent(POLICY_WORXWEB_CHANGED_ACTION);
		ctx.sendBroadcast(intent);		
	}

	
	
}
