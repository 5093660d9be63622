/*
 * Reads an AuthenticateResponse XML document into a form description. createFromDocument is the
 * only way to build a parser; it runs parse once, which reads the top-level status, result, log
 * message, state context, postback path and cancel details, then walks each Requirement node and
 * builds its credential, input and label from paths relative to that node. A missing element
 * yields an empty string, except the state context, which falls back to "1". Afterwards the values
 * are only read through getters, and any XPathExpressionException reaches the caller of
 * createFromDocument.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.parser;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsCheckBoxInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsCredential;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsLabel;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericFormsParser
{
	
	public static final String StateContext ="StateContext";
	//Results
	public static final String ResultFail = "fail";
	/**
	 * This class stores the Result text as read and never compares it against these values.
	 */
	public static final String ResultMoreInfo = "more-info";
	public static final String ResultCancelled = "cancelled";
	public static final String ResultUpdateCredential = "update-credentials";	
	
	//Status
	public static final String StatusSuccess = "success";
	/**
	 * The Status text is stored as read; none of these values is checked here.
	 */
	public static final String StatusErrorBadRequest = "error-bad-request";
	public static final String StatusErrorInternalFailure = "error-internal-failure";
	public static final String StatusErrorParamsNotExpected = "error-params-not-expected";
	public static final String StatusErrorSessionInvalid = "error-sessionid-invalid";
	
	//Heading Types
	public static final String HeadingType = "heading";
	/**
	 * Possible label Type values; label types are copied as read without checking.
	 */
	public static final String ConfirmationType = "confirmation";
	
	//Input Types
	public static final String SaveCredentialsType = "savecredentials";
	/**
	 * Possible Credential Type values; like the other type constants, they are never compared in
	 * this class.
	 */
	public static final String TypeNone = "none";
	public static final String TypeErrorText = "errortext";
	public static final String TypeError = "error";
	public static final String TypeUsername = "username";
	public static final String TypePassword = "password";
	public static final String TypeNewPassword = "newpassword";
	
	
	/**
	 * Possible Credential SaveID values, read into GenericFormsCredential.saveId unchanged.
	 */
	public static final String SaveIdPassword = "ExplicitForms-Password";
	public static final String SaveIdUserName = "ExplicitForms-Username";
	public static final String SaveIdDomain = "ExplicitForms-Domain";
	
	private String m_status;
	private String m_result;
	private String m_logMessage;
	private String m_stateContext ;
	private String m_postBackPath;
	private String m_cancelPostbackPath ;
	private String m_cancelButtonText ;
	/**
	 * Filled once by parse, one entry per Requirement node, in document order.
	 */
	private ArrayList<GenericFormsRequirement> m_formRequirements ;

	/**
	 * These defaults cover the fields before parse runs; the state context "1" matches
	 * StateContextDefaultValue.
	 */
	private GenericFormsParser()
	{
		m_status = "";
		m_result = "";
		m_logMessage = "";
		m_stateContext = "1";
		m_postBackPath = "";
		m_cancelPostbackPath = "";
		m_cancelButtonText = "";
		m_formRequirements = new ArrayList<GenericFormsRequirement>();
	}
	
	public static GenericFormsParser createFromDocument(Document xmlDocument) throws XPathExpressionException
	{
		GenericFormsParser parser = new GenericFormsParser();
		// XPath instances are not thread-safe, so each call creates its own instead of sharing a
		// static one.
		XPath xpath = XPathFactory.newInstance().newXPath();	
		parser.parse(xmlDocument, xpath);
		
		return parser;
	}
	
	private void parse(Document xmlDocument, XPath xpath) throws XPathExpressionException
	{
		String expression = StatusExpression;
		// STRING evaluation returns the text of the first matching node, or an empty string when
		// nothing matches, so no field ends up null.
		m_status = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		expression = ResultExpression;
		m_result  = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		expression  = LogMessageExpression;
		m_logMessage  = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		expression  = StateContextExpression;
		m_stateContext = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		// Only a missing or empty StateContext falls back to "1"; whitespace-only text is kept as
		// read.
		if ("".equals(m_stateContext)) {
			m_stateContext = StateContextDefaultValue;
		}
		expression  = PostbackExpression;
		m_postBackPath = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		expression  = CancelPostBackExpression;
		m_cancelPostbackPath = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		expression  = CancelButtonTextExpression;
		m_cancelButtonText = (String) xpath.evaluate(expression, xmlDocument, XPathConstants.STRING);
		
        // The node set comes back in document order, so requirements keep the order the form
        // declares.
        NodeList reqs = (NodeList) xpath.evaluate(RequirementsExpression, xmlDocument, XPathConstants.NODESET);
        
        for (int i = 0; i < reqs.getLength(); i++) {
        	GenericFormsRequirement req = new GenericFormsRequirement();
            Node node = reqs.item(i);
            // Each helper evaluates relative paths with the Requirement node as context, so values
            // from different requirements never mix.
            req.credential = createCredentialFromNode(node, xpath);
			req.input = createInputFromNode(node, xpath);
            req.label = createLabelFromNode(node, xpath);
            m_formRequirements.add(req);
        }
	}
	private static GenericFormsLabel createLabelFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsLabel label = new GenericFormsLabel();
		label.text  = (String) xpath.evaluate(LabelTextExpression, node, XPathConstants.STRING);
		label.type  = (String) xpath.evaluate(LabelTypeExpression, node, XPathConstants.STRING);
		return label;
	}
	/**
	 * Input kinds are tried in a fixed order: Text, then CheckBox, then Button; a Requirement
	 * holding both Input/Text and Input/Button becomes a text input.
	 */
	private static GenericFormsInput createInputFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsInput input = null; 
		Node textNode = (Node) xpath.evaluate(InputTextExpression, node, XPathConstants.NODE);
		if(null != textNode)
		{
			input = createTextInputFromNode(node, xpath);
		}
		else
		{
			Node checkBoxNode = (Node) xpath.evaluate(InputCheckBoxExpression, node, XPathConstants.NODE);
			if(null != checkBoxNode)
			{
				input = createCheckBoxInputFromNode(node, xpath);
			}
			else
			{
				Node buttonNode = (Node) xpath.evaluate(InputButtonExpression, node, XPathConstants.NODE);
				if(null != buttonNode)
				{
					input = createButtonInputFromNode(node, xpath);
				}
				else
				{
					// Falling back to a base input means every requirement has a non-null input,
					// even one with no Input element.
					input = new GenericFormsInput();
				}
			}
			
		}
		return input;
	}
	private static GenericFormsButtonInput createButtonInputFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsButtonInput input = new GenericFormsButtonInput();
		// Stores the whole text content of the Button element, such as the button's caption.
		input.button  = (String) xpath.evaluate(InputButtonExpression, node, XPathConstants.STRING);
		return input;
	}

	private static GenericFormsCheckBoxInput createCheckBoxInputFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsCheckBoxInput input = new GenericFormsCheckBoxInput();
		String initialValueText = (String) xpath.evaluate(InputCheckBoxInitialValueExpression, node, XPathConstants.STRING);
		
		// The comparison is exact and case-sensitive, so "True", "1" or a missing value all give
		// false, the same as "false".
		if(FalseExpression.equals(initialValueText))
		{
			input.initialValue = false;
		}
		else if(TrueExpression.equals(initialValueText))
		{
			input.initialValue = true;
		}
		else
		{
			input.initialValue = false;
		}
		
		return input;
	}
	
	private static GenericFormsTextInput createTextInputFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsTextInput input = new GenericFormsTextInput();
		// ReadOnly follows the same exact "true" rule; any other text, including an empty string,
		// leaves the field editable.
		String readonlyText = (String) xpath.evaluate(InputTextReadOnlyExpression, node, XPathConstants.STRING);
		if(FalseExpression.equals(readonlyText))
		{
			input.bReadOnly = false;
		}
		else if(TrueExpression.equals(readonlyText))
		{
			input.bReadOnly= true;
		}
		else
		{
			input.bReadOnly = false;
		}
		
		String secretText = (String) xpath.evaluate(InputTextSecretExpression, node, XPathConstants.STRING);
		// Secret is likewise true only for the exact text "true", so a missing Secret element
		// shows the field in clear.
		if(TrueExpression.equals(secretText))
		{
			input.bSecret = true;
		}
		else if(FalseExpression.equals(secretText))
		{
			input.bSecret = false;
		}
		else
		{
			input.bSecret = false;
		}
		
		// Missing Constraint or InitialValue elements give empty strings, not null.
		input.constraint = (String) xpath.evaluate(InputTextConstraintExpression, node, XPathConstants.STRING);
		input.initialValue = (String) xpath.evaluate(InputTextInitialValueExpression, node, XPathConstants.STRING);
		// AssistiveText is read from Input rather than Input/Text, so it sits beside the Text
		// element in the XML.
		input.assistiveText = (String)xpath.evaluate(InputAssistiveTextExpression, node, XPathConstants.STRING);
		return input;
		
	}	
	private static GenericFormsCredential createCredentialFromNode(Node node, XPath xpath) throws XPathExpressionException
	{
		GenericFormsCredential cred = new GenericFormsCredential();
		cred.type = (String) xpath.evaluate(CredentialTypeExpression, node, XPathConstants.STRING);
        cred.id  = (String) xpath.evaluate(CredentialIdExpression, node, XPathConstants.STRING);
        cred.saveId  = (String) xpath.evaluate(CredentialSaveIdExpression, node, XPathConstants.STRING);
		return cred;
	}
	/**
	 * Returns the live internal list rather than a copy, so changes made by a caller are visible
	 * to every later caller.
	 */
	public ArrayList<GenericFormsRequirement> getFormElements()
	{
		return m_formRequirements;
	}
	public String getStatus() {
		return m_status;
	}
	public String getResult() {
		return m_result;
	}
	public String getLogMessage() {
		return m_logMessage;
	}
	public String getStateContext() {
		return m_stateContext;
	}
	public String getPostbackPath() {
		return m_postBackPath;
	}
	public String getCancelPostbackPath() {
		return m_cancelPostbackPath;
	}
	public String getCancelButtonText() {
		return m_cancelButtonText;
	}

	/**
	 * Absolute paths only match a document whose root element is AuthenticateResponse; any other
	 * root leaves every top-level field empty.
	 */
	private static final String ResultExpression = "/AuthenticateResponse/Result";
	private static final String StatusExpression = "/AuthenticateResponse/Status";
	private static final String LogMessageExpression = "/AuthenticateResponse/LogMessage";
	private static final String RequirementsExpression = "/AuthenticateResponse/AuthenticationRequirements/Requirements/Requirement";
	private static final String PostbackExpression = "/AuthenticateResponse/AuthenticationRequirements/PostBack";
	private static final String StateContextExpression = "/AuthenticateResponse/StateContext";
	/**
	 * Paths without a leading slash are meant to be evaluated against a single Requirement node.
	 */
	private static final String LabelTextExpression = "Label/Text";
	private static final String LabelTypeExpression = "Label/Type";
	private static final String CredentialTypeExpression = "Credential/Type";
	private static final String CredentialIdExpression = "Credential/ID";
	private static final String CredentialSaveIdExpression = "Credential/SaveID";
	private static final String InputButtonExpression = "Input/Button";
	private static final String InputCheckBoxExpression = "Input/CheckBox";
	private static final String InputTextExpression = "Input/Text";
	private static final String InputTextReadOnlyExpression = "Input/Text/ReadOnly";
	private static final String InputTextSecretExpression = "Input/Text/Secret";
	private static final String InputTextConstraintExpression = "Input/Text/Constraint";
	private static final String InputTextInitialValueExpression = "Input/Text/InitialValue";
	private static final String InputCheckBoxInitialValueExpression = "Input/CheckBox/InitialValue";
	private static final String InputAssistiveTextExpression = "Input/AssistiveText";
	/**
	 * Compared with equals, so matching is exact and case-sensitive.
	 */
	private static final String TrueExpression = "true";
	private static final String FalseExpression = "false";
	private static final String CancelPostBackExpression = "/AuthenticateResponse/AuthenticationRequirements/CancelPostBack";
	private static final String CancelButtonTextExpression = "/AuthenticateResponse/AuthenticationRequirements/CancelButtonText";	
	/**
	 * Used when the document has no StateContext text, matching the constructor's starting value.
	 */
	private static final String StateContextDefaultValue = "1";	
}
