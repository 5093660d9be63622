/*
 * Central MIME type strings, so request headers and content checks elsewhere share one spelling
 * instead of repeating literals for XML, JSON, certificates, forms and PNG.
 */
package com.pelvaro.work.util;

public class MimeType 
{
	public final static String TEXT_XML_MIME_TYPE  = "text/xml";
	public final static String APPLICATION_XML_MIME_TYPE  = "application/xml";
	public final static String ICA_MIME_TYPE  = "application/x-ica";
	public final static String CERT_MIME_TYPE  = "application/pkcs-12";
	public final static String RSA_MIME_TYPE  =  "application/sdtid";
	public final static String JSON_MIME_TYPE  = "application/json";
	public final static String SERVICE_RECORD_MIME_TYPE  = "application/cr";
	public final static String FORMS_PROTOCOL_MIME_TYPE  = "application/x-www-form-urlencoded";
	
	public final static String PNG_MIMETYPE = "image/png";
	
}
