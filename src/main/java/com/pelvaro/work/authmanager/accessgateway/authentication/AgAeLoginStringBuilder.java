package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A utility class that builds various AGEE/Cloud Gateway login/redirection POST requests. 
 *  
 */
public class AgAeLoginStringBuilder {

    /** NetScaler Access Gateway Enterprise Edition POST request for subsequent post login request
     * @param ctxMacValue
     * @param ctxVscValue
     * @param CtxVs0Value
     * @param viewStateValue
     * @param eventValidationValue
     * @param agAuthData
     * @return login string in char [] form.
     */
    public static char[] buildAgAeLoginString( String ctxMacValue,  String ctxVscValue,  String CtxVs0Value,
    									String viewStateValue,  String eventValidationValue,  AgAuthnData agAuthData)
    {
    	// Stays empty if encoding throws, so the caller then gets an empty array rather than a
    	// partial body. A null field throws NullPointerException from URLEncoder, which is not
    	// caught.
    	String httpLoginString = "";  	
		try {
			// No separator is added before the credential part. AgDomainOnlyAuthnData's mode 1
			// output already starts with "&".
			httpLoginString = "_CTXMAC=" + URLEncoder.encode(ctxMacValue,"UTF-8") + 
								"&_CTXVSC=" + URLEncoder.encode(ctxVscValue,"UTF-8") + 
								"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value,"UTF-8") +
								"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue,"UTF-8") + 
								"&__EVENTVALIDATION=" + URLEncoder.encode(eventValidationValue,"UTF-8") +
								 new String(agAuthData.getHttpLoginString(AccessGatewaySupport.GATEWAY_TYPE_ADVANCED));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
    	// The body is returned as a char array. After an encoding failure the array has length 0.
    	return httpLoginString.toCharArray();
    } 
    
    /** NetScaler Access Gateway Enterprise Edition POST request for choosing PIN type.
     * @param ctxMacValue
     * @param ctxVscValue
     * @param CtxVs0Value
     * @param viewStateValue
     * @param eventValidationValue
     * @return ChoosePinType string in char [] form.
     */
    public static char[] buildAgAeChoosePinTypeRequest( String ctxMacValue,  String ctxVscValue,  String CtxVs0Value,
			String viewStateValue,  String eventValidationValue)
    {
    	String httpLoginString = "";  	
		try {
			// The literal fields are written pre-encoded because they bypass URLEncoder. "%24" is
			// the percent-encoded "$" in the control names, and both event fields are sent empty.
			httpLoginString = "__EVENTTARGET=&__EVENTARGUMENT=&_CTXMAC=" + URLEncoder.encode(ctxMacValue,"UTF-8") + 
											"&_CTXVSC=" + URLEncoder.encode(ctxVscValue,"UTF-8") + 
											"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value,"UTF-8") +
											"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue,"UTF-8") + 
											"&__EVENTVALIDATION=" + URLEncoder.encode(eventValidationValue,"UTF-8") + 
											"&ctl07%24radioPinMethod=radioUserChoosesPin" + 
											"&ctl07%24changePinButton=OK";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
    	return httpLoginString.toCharArray();
    }
    
    /** NetScaler Access Gateway Enterprise Edition POST request for entering new PIN.
     * @param ctxMacValue
     * @param ctxVscValue
     * @param CtxVs0Value
     * @param viewStateValue
     * @param eventValidationValue
     * @param newPin
     * @return newPin string in char [] form.
     */
    public static char[] buildAgAeNewPinString(String ctxMacValue,  String ctxVscValue,  String CtxVs0Value,
											String viewStateValue,  String eventValidationValue,  char[] newPin)
    {
    	// Converted so URLEncoder can encode it. The same value fills both the new PIN field and
    	// its confirmation field.
    	String newPinString = new String(newPin);
    	String httpLoginString = "";  	
		try {
			httpLoginString = "_CTXMAC=" + URLEncoder.encode(ctxMacValue,"UTF-8") + 
									"&_CTXVSC=" + URLEncoder.encode(ctxVscValue,"UTF-8") + 
									"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value,"UTF-8") +
									"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue,"UTF-8") + 
									"&__EVENTVALIDATION=" + URLEncoder.encode(eventValidationValue,"UTF-8") + 
									"&ctl07%24inputNewPin=" + URLEncoder.encode(newPinString,"UTF-8") + 
									"&ctl07%24inputNewPinAgain=" + URLEncoder.encode(newPinString,"UTF-8") + 
									"&ctl07%24buttonChangePin=OK";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
    	return httpLoginString.toCharArray();
    }
    
    /** NetScaler Access Gateway Enterprise Edition POST request for entering Next Tokencode.
     * @param ctxMacValue
     * @param ctxVscValue
     * @param CtxVs0Value
     * @param viewStateValue
     * @param eventValidationValue
     * @param newTokencode
     * @return newTokencode string in char [] form.
     */
    public static char[] buildAgAeNextTokencodeString(String ctxMacValue,  String ctxVscValue,  String CtxVs0Value,
							String viewStateValue,  String eventValidationValue,  String newTokencode)
    {
    	String httpLoginString = "";  	
		try {
			// __EVENTTARGET names the same button posted at the end. "Log+On" is the form-encoded
			// text "Log On".
			httpLoginString = "__EVENTTARGET=ctl07%24buttonLogin&_CTXMAC=" + URLEncoder.encode(ctxMacValue,"UTF-8") + 
									"&_CTXVSC=" + URLEncoder.encode(ctxVscValue,"UTF-8") + 
									"&_CTXVS0=" + URLEncoder.encode(CtxVs0Value,"UTF-8") +
									"&__VIEWSTATE=" + URLEncoder.encode(viewStateValue,"UTF-8") + 
									"&__EVENTVALIDATION=" + URLEncoder.encode(eventValidationValue,"UTF-8") + 
									"&ctl07%24inputNextToken=" + URLEncoder.encode(newTokencode,"UTF-8") + 
									"&ctl07%24buttonLogin=Log+On";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
    	return httpLoginString.toCharArray();
    }    
    
}
