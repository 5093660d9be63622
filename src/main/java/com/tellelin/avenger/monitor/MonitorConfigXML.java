/*
 * Acts as a SAX content handler that copies an app-control policy document into the Monitor
 * returned by Monitor.getHandle(), which it fetches at startDocument. startElement and endElement
 * raise and lower one boolean per known element, and characters routes text to the setter for
 * whichever flag is up, tested in a fixed order. Names inside whitelist and blacklist are gathered
 * in listVal and handed to the Monitor by flushListEntry at each tag boundary. Text inside
 * appblockmessage is gathered in tempVal and set when that element closes.
 */
package com.tellelin.avenger.monitor;

import com.pelvaro.work.log.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonitorConfigXML extends DefaultHandler {
	 private static Logger logger = new Logger("MonitorConfigXML");
	 private static final boolean DEBUG = false;
	 /**
	  * There is one flag per element; nested tags such as name match none of them, so the list
	  * flag stays raised while a name's text is read.
	  */
	 private boolean password = false;
	 private boolean dorestart = false;
	 private boolean enforcewhitelist = false;
	 private boolean enforceblacklist = false;
	 private boolean whitelist = false;
	 private boolean appblockmessage = false;
	 private boolean thresholdStartupTimer = false;
	 private boolean prevent_uninstall = false;
	 private boolean hasappcontrolpolicylogo = false;
	 StringBuffer buff = null;
	 private boolean blacklist = false;
	 /**
	  * Holds list text gathered since the last tag boundary.
	  */
	 private StringBuffer listVal = new StringBuffer();
	 String tempVal = "";
	 private Monitor mStaticMonitorHandle;
	
	 // ===========================================================
	 // Methods
	 // ===========================================================
	 @Override
	 public void startDocument() throws SAXException {
		 mStaticMonitorHandle = Monitor.getHandle();
	 }
	
	 @Override
	 public void endDocument() throws SAXException {
		 // Nothing to do
	 }
	
	 /** Gets be called on opening tags like:
	  * <tag>
	  * Can provide attribute(s), when xml was like:
	  * <tag attribute="attributeValue">*/
	 @Override
	 public void startElement(String namespaceURI, String localName,
	 String qName, Attributes atts) throws SAXException {
	 // Flushing at every opening tag ends the text gathered so far; for <whitelist> <name>, the
	 // single space before <name> is flushed and dropped as too short.
	 flushListEntry();
	 if (localName.equals("dorestart")) {
		 this.dorestart = true;
		 
	 }else if (localName.equals("password")) {
		 this.password = true;
	 }else if (localName.equals("enforcewhitelist")) {
		 this.enforcewhitelist = true;
		 
	 }else if (localName.equals("enforceblacklist")) {
		 this.enforceblacklist = true;
	 }else if (localName.equals("whitelist")) {
		 this.whitelist = true;
	 } else if (localName.equals("blacklist")) {
		 this.blacklist = true;
	 }else if (localName.equals("appblockmessage")) {
		 this.appblockmessage = true;
		 tempVal = "";
	 }else if (localName.equals("thresholdStartupTimer")) {
		 this.thresholdStartupTimer = true;
	 }else if (localName.equals("prevent_uninstall")) {
		 this.prevent_uninstall = true;
	}else if (localName.equals("appcontrolpolicylogo")) {
		 this.hasappcontrolpolicylogo = true;
	}
	}
	
	 /** Gets be called on closing tags like:
	  * </tag> */
	 @Override
	 public void endElement(String namespaceURI, String localName, String qName)
	 throws SAXException {
	 // A closing </name> inside a list flushes the name text, such as com.android.contacts, into
	 // the matching list.
	 flushListEntry();
	 if (localName.equals("dorestart")) {
		 this.dorestart = false;
	 } else if (localName.equals("password")) {
		 this.password = false;
	 }else if (localName.equals("enforcewhitelist")) {
		 this.enforcewhitelist = false;
	 }else if (localName.equals("enforceblacklist")) {
		 this.enforceblacklist = false;
	 }
	 else if (localName.equals("whitelist")) {
		 this.whitelist = false;
	 }
	 else if (localName.equals("blacklist")) {
		 this.blacklist = false;
	 }
	 else if (localName.equals("appblockmessage")) {
		 // The message is set only here, once the whole element text has been gathered in tempVal.
		 this.mStaticMonitorHandle.setBlockMsg((tempVal));
		 this.tempVal = "";
		 this.appblockmessage = false;
	 }else if (localName.equals("thresholdStartupTimer")) {
		 this.thresholdStartupTimer = false;
	 }else if (localName.equals("prevent_uninstall")) {
		 this.prevent_uninstall = false;
	}else if (localName.equals("appcontrolpolicylogo")) {
		 this.hasappcontrolpolicylogo = false;
	}
	}
	
	 @Override
	 public void startPrefixMapping(String prefix, String uri)
	 throws SAXException {
		 // Nothing to do
	 }
	
	 @Override
	 public void endPrefixMapping(String prefix) throws SAXException {
		 // Nothing to do
	 }
	
	 /** Gets be called on the following structure:
	  * <tag>characters</tag> */
	 @Override
	 public void characters(char ch[], int start, int length) {
		 buff = new StringBuffer();
		 if (dorestart){
			 mStaticMonitorHandle.setDorestart(new String(ch, start, length));
		 }else if (password){
			 mStaticMonitorHandle.setPasswd(new String(ch, start, length));
		 }else if(enforcewhitelist){
			 mStaticMonitorHandle.setEnforceWhiteList(new String(ch, start, length));
		 }else if(enforceblacklist){
			 mStaticMonitorHandle.setEnforceBlackList(new String(ch, start, length));
		 }else if (whitelist){
			 // List text is not stored directly; it waits in listVal until the next tag boundary
			 // calls flushListEntry.
			 String tmp = new String(ch, start, length);
			 logger.v("!!!!!!!!!! tmp ="+tmp);
			 listVal.append(tmp);
		 }else if (blacklist){
			 String tmp1 = new String(ch, start, length);
			 listVal.append(tmp1);
		 }else if(appblockmessage){
			 // Accumulated so that multi-line messages are kept whole
			 tempVal = tempVal + new String(ch, start, length);
		 }else if(thresholdStartupTimer){
			 mStaticMonitorHandle.setThreshold(new String(ch, start, length));
		 }else if(prevent_uninstall){
			 mStaticMonitorHandle.setmUninstallPrevention(new String(ch, start, length));
		 }else if (hasappcontrolpolicylogo){
			 mStaticMonitorHandle.setHasAppControlPolicyLogo(new String(ch, start, length));
		 }
		 buff.append(new String(ch, start, length));
	 }

	 /**
	  * Empties listVal and adds its text to whichever list is open; text of one character or less
	  * is dropped, which removes the lone spaces between tags and also any one-character name.
	  */
	 private void flushListEntry() {
		 String tmp = listVal.toString();
		 listVal.setLength(0);
		 if (whitelist) {
			 if (tmp.length() > 1) {
				 if ( !(tmp.equals(""))  && !(tmp.equals(" "))) {
					 logger.v("Adding to whiteList as its > 1");
					 mStaticMonitorHandle.addWhiteListElement(tmp);
				 }
			 }
		 } else if (blacklist) {
			 if (tmp.length() > 1) {
				 logger.v("Adding to blackList as its > 1");
				 mStaticMonitorHandle.addBlackListElement(tmp);
			 }
		 }
	 }
}
