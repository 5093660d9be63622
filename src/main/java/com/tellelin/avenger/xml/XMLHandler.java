/*
 * Flattens several XML vocabularies into one ordered list of names and one of values: a
 * resources/string list, a GetPolicies configuration, AppCenter server and enrollment replies, an
 * apk pull list and a wap-provisioningdoc. startElement appends a name for each recognised
 * element. It then either adds the value straight from attributes, or sets a flag so that
 * characters buffers the element's text and endElement adds that text as the value. Multiselect
 * parm values are collected separately in builder across their value elements and added once at
 * the closing values tag. The two lists are shared by reference with the ParsedDataSet built in
 * startDocument, so getParsedData holds the full result only after the parse has finished.
 */
package com.tellelin.avenger.xml;

import com.tellelin.avenger.enroll.EnrollUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

	// Used as a state holder.
	private boolean in_outertag = false;
	/**
	 * Only this flag decides whether characters appends text to sb; elements whose value comes
	 * from attributes leave it false so their text is not buffered.
	 */
	private boolean in_innertag = false;
	private boolean in_mytag = false;


	// attrValue holds the tag/attribute names, stringValue the matching values.
	private final ArrayList<String> attrValue = new ArrayList<String>();
	private final ArrayList<String> stringValue = new ArrayList<String>();
	//Holds all the data from tagApp
	private final StringBuilder sb = new StringBuilder();

	// Flags for tagApp's data
	private boolean intagApp=false;


	// Flags for multiselect parm values
	private boolean in_multitag = false;
	/**
	 * True only between a value start tag and its end tag inside a multiselect parm; it gates text
	 * into builder and the separator at the end tag.
	 */
	private boolean is_valuetag = false;
	/**
	 * Accumulates every value of the current multiselect parm until the closing values tag adds it
	 * as a single value and clears it.
	 */
	private StringBuilder builder = new StringBuilder();

	// Create an instance of ParsedDataSet.
	private ParsedDataSet parsedDataSet = new ParsedDataSet();

	/**
	 * Returns the ParsedDataSet created by startDocument, whose lists are this handler's own and
	 * not copies.
	 */
	public ParsedDataSet getParsedData()
	{
		return this.parsedDataSet;
	}


	/**
	 * The lists are not cleared here, so parsing a second document with the same handler appends
	 * after the first document's entries.
	 */
	@Override
	public void startDocument() throws SAXException
	{
		// When the document starts construct the ParsedDataSet Object.
		this.parsedDataSet = new ParsedDataSet();
		// Set the stringValue ArrayList.
		this.parsedDataSet.setExtractedStringVal(stringValue);
		// Set the attribValue ArrayList.
		this.parsedDataSet.setExtractedStringAttri(attrValue);


	}

	// Event Handlers
	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets called on opening tags.
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		//Reset the StringBuilder
		sb.setLength(0); 
		// The element name is tested by five separate if/else chains, one per vocabulary, and sb
		// was emptied above, so sb only ever holds text that follows the most recent start tag.
		if (localName.equals("resources")){
			this.in_outertag = true;
		}else if (localName.equals("string")) {  
			// Extract the name attribute for the field.
			this.in_innertag = true;

			// The name comes from the name attribute. characters buffers the text in sb and the
			// end tag adds it to stringValue as one value.
			attrValue.add(atts.getValue("name"));
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("AnyConnectProfile")) {  
			// Only the name is recorded; with in_innertag cleared, text inside this element is not
			// buffered, and no value is added for it in either handler method.
			this.in_innertag = false;

			attrValue.add("AnyConnectProfile");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}


		// GetPolicies configuration tags
		if (localName.equals("GetPolicies")){
			this.in_outertag = true;
		}else if (localName.equals("Configuration")) {  

			this.in_innertag = false;

			// Adds four pairs in the fixed order userid, email, domain, server, all from
			// attributes; an absent attribute gives a null value, since Attributes.getValue
			// returns null for a missing name.
			attrValue.add("userid");
			stringValue.add(atts.getValue("userid"));

			attrValue.add("email");
			stringValue.add(atts.getValue("email"));

			attrValue.add("domain");
			stringValue.add(atts.getValue("domain"));

			attrValue.add("server");
			stringValue.add(atts.getValue("server"));
		}

		// Tags coming from AppCenter
		if (localName.equals("result")){
			// Container elements only set flags and add no name or value.
			this.intagApp = true;
			this.in_outertag = true;
		}else if (localName.equals("serverInfo")){
			this.intagApp = true;
			this.in_outertag = true;
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_APPC_URL)) {  

			// Inner AppCenter tags add their name now and their value at the matching end tag from
			// sb, so <status>ok</status> yields the name "status" and the value "ok".
			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_APPC_URL);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
						
		}else if (localName.equals("companyName")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("companyName");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals("enrollmentConfig")){
			this.intagApp = true;
			this.in_outertag = true;
		}else if (localName.equals("enrollmentEnabled")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("enrollmentEnabled");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals("enrollmentPIN")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("enrollmentPIN");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals("enrollmentPassword")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("enrollmentPassword");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals("enrollmentUsername")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("enrollmentUsername");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_GTA_URL)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_GTA_URL);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_GTA_EMAIL)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_GTA_EMAIL);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_MDM_ENROLL_REQUIRED)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_MDM_ENROLL_REQUIRED);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_SUPPORT_EMAIL)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_SUPPORT_EMAIL);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_SUPPORT_PHONE)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_SUPPORT_PHONE);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_AG_USER_CERT_ENABLED)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_AG_USER_CERT_ENABLED);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED)) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add(EnrollUtil.KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED);
			this.parsedDataSet.setExtractedStringAttri(attrValue);
			
		}else if (localName.equals("status")) {  

			this.intagApp = true;
			this.in_innertag = true;
			
			attrValue.add("status");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}

		// Tags from the apk pull list
		if (localName.equals("apk_pull_list")){
			// As with AppCenter, the apk containers only set flags, and each inner apk tag adds
			// its name here and its text as the value at its end tag.
			this.intagApp = true;
			this.in_outertag = true;
		}else if (localName.equals("apkInfo")){
			this.intagApp = true;
			this.in_outertag = true;
		}else if (localName.equals("store")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("store");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("packageName")) {  
			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("packageName");
			parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("displayName")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("displayName");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("description")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("description");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("version")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("version");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("versionCode")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("versionCode");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("size")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("size");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("modification")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("modification");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("editor")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("editor");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("url")) {  

			this.intagApp = true;
			this.in_innertag = true;
			attrValue.add("url");
			this.parsedDataSet.setExtractedStringAttri(attrValue);
		}else if (localName.equals("icon")) {  
			this.in_innertag = false;

			// The icon value is built from attributes alone, each part written as name!value!.
			// With lang "en", mime "image/png" and the other three absent, the value is
			// "lang!en!mime!image/png!crc32!null!size!null!id!null!", because concatenating a null
			// gives "null".
			sb.append("lang!"+atts.getValue("lang")+ "!");
			sb.append("mime!"+atts.getValue("mime")+ "!");
			sb.append("crc32!"+atts.getValue("crc32")+ "!");
			sb.append("size!"+atts.getValue("size")+ "!");
			sb.append("id!"+atts.getValue("id")+ "!");
			attrValue.add("icon");
			// The value is added at the start tag, so the end tag for icon only clears
			// in_innertag.
			stringValue.add(sb.toString());
		}



		/*
		 * Tags of the <wap-provisioningdoc> document
		 */

		if (localName.equals("wap-provisioningdoc")){ 
			this.in_outertag = true;
		}else if (localName.equals("characteristic")) {  
			this.in_innertag = false;
			// Only the type is added as a name; no value is appended for a characteristic in
			// either handler method.
			attrValue.add(atts.getValue("type"));
			this.parsedDataSet.setExtractedStringAttri(attrValue);		
		}else if (localName.equals("nocharacteristic")) {  
			this.in_innertag = false;
			// A nocharacteristic is recorded as its type paired with the fixed value "delete".
			attrValue.add(atts.getValue("type"));
			stringValue.add("delete");
			this.parsedDataSet.setExtractedStringAttri(attrValue);	
			this.parsedDataSet.setExtractedStringVal(stringValue);	

		}else if (localName.equals("value")) {  
			// Value text is captured only inside a multiselect parm; anywhere else a value element
			// sets no flag.
			if(in_multitag){
				is_valuetag = true;

			}
		}else if (localName.equals("parm")) {  
			this.in_innertag = false;		
			// The parm's name is added here for every parm, while its value comes from one of the
			// three branches below.
			attrValue.add(atts.getValue("name"));
			this.parsedDataSet.setExtractedStringAttri(attrValue);	

			if(atts.getValue("type") != null){
				// A multiselect parm adds no value yet; its values are gathered in builder and
				// added at the closing values tag, which keeps the pair matched.
				if(atts.getValue("type").equals("multiselect")){
					this.in_multitag = true;

				}else{
					// Other typed values are prefixed with the type's first character and "+", so
					// type "integer" with value "5" gives "i+5".
					stringValue.add(atts.getValue("type").substring(0,1)+"+"+atts.getValue("value"));
					this.parsedDataSet.setExtractedStringVal(stringValue);	
				}
			}else	{
				// Without a type attribute the raw value attribute is stored, and that is null if
				// the value attribute is absent too.
				stringValue.add(atts.getValue("value"));
				this.parsedDataSet.setExtractedStringVal(stringValue);	
			}
		}

	}	


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		/**  Gets called on closing tags like:
		 * </tag> */
		if (localName.equals("resources")){
			this.in_outertag = false;
		}else if (localName.equals("string")) {  
			// Turn off the innertag flag.
			this.in_innertag = false;
			// For <string name="a">b</string> this completes the pair started at the start tag:
			// name "a", value "b".
			stringValue.add(sb.toString());
		}

		if (localName.equals("GetPolicies")){
			this.in_outertag = false;
		}else if (localName.equals("Configuration")) {  
			// Configuration took all its values from attributes at the start tag, so its end tag
			// adds nothing.
			this.in_innertag = false;
		}

		// Apk pull list tags: store the collected value
		if (localName.equals("apk_pull_list")){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}else if (localName.equals("apkInfo")){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}else if (localName.equals("store")) {  
			this.intagApp = false;
			// Each apk inner tag adds the text buffered since its own start tag, which is the
			// empty string for an empty element.
			stringValue.add(sb.toString());
			this.in_innertag = false;
		}else if (localName.equals("packageName")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
		}else if (localName.equals("displayName")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
		}else if (localName.equals("description")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
		}else if (localName.equals("version")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("versionCode")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("size")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("modification")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("editor")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("url")) {  
			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;	
		}else if (localName.equals("icon")){
			this.in_innertag = false;	
		}

		// AppCenter tags
		if (localName.equals("result")){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}else if (localName.equals("serverInfo")){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_APPC_URL)) {  

			this.intagApp = false;
			// An AppCenter inner tag's value is everything characters appended to sb since that
			// tag opened.
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("companyName")) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("enrollmentConfig")){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}else if (localName.equals("enrollmentEnabled")) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("enrollmentPIN")) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("enrollmentPassword")) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("enrollmentUsername")) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_GTA_URL)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_GTA_EMAIL)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_MDM_ENROLL_REQUIRED)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_SUPPORT_EMAIL)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_SUPPORT_PHONE)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_AG_USER_CERT_ENABLED)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals(EnrollUtil.KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED)) {  

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
			
		}else if (localName.equals("status")) { 

			this.intagApp = false;
			stringValue.add(sb.toString());
			this.in_innertag = false;
		}


		/**
		 * <wap-provisioningdoc> tags
		 * */

		if (localName.equals("wap-provisioningdoc")){ 
			this.in_outertag = false;
		}else if (localName.equals("characteristic")) {  
			this.in_innertag = false;

		}else if (localName.equals("nocharacteristic")) {  
			this.in_innertag = false;
		}else if (localName.equals("parm")) { 
			
			// A parm's value was already added at its start tag, or is added at the values end tag
			// for a multiselect, so nothing is added here.
			this.in_innertag = false;
		}else if (localName.equals("values")) { 
			// Adds one value, "m+" followed by every buffered value and its separator, so values a
			// and b give "m+a#$!.!$#b#$!.!$#". builder is then cleared for the next parm.
			this.in_multitag = false;
			stringValue.add("m+"+builder.toString());
			builder.setLength(0);// reset the buffer
			this.parsedDataSet.setExtractedStringVal(stringValue);	

		} else if (localName.equals("value")) {  
			// The separator is appended only when this value element opened inside a multiselect
			// parm, so value elements elsewhere leave builder untouched.
			if (is_valuetag) {
				this.builder.append("#$!.!$#");
			}
			// Cleared on every value end tag, whether or not it was inside a multiselect.
			is_valuetag = false;

		}
	}

	// Used to retrieve each elements value
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text is routed by the flags. Inner tags buffer it in sb, and multiselect values buffer
		// it in builder.
		String tempVal;
		// SAX may split one text node across several calls, so the text is appended here and read
		// only at the end tag.
		if (this.in_innertag) {     
			// App tags and the other inner tags alike collect their text in sb until their end tag.
			sb.append(ch, start, length);
		}
		// This check is separate from the one above, so text inside a multiselect value goes to
		// builder and, if in_innertag is also set, to sb as well.
		if(is_valuetag){
			tempVal = new String(ch, start, length);
			this.builder.append(tempVal);
			// The separator is added once per value at its end tag, so the joined text always
			// ends with it.
		}
	}
}
