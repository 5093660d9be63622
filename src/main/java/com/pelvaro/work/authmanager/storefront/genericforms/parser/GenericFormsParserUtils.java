package com.pelvaro.work.authmanager.storefront.genericforms.parser;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsCheckBoxInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;
import com.pelvaro.work.authmanager.storefront.genericforms.uibuilder.GenericFormUIViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// This class provides some static utility methods for working with instances of GenericFormsParser.
public class GenericFormsParserUtils 
{
	// Private method to get all the input fields types contained by the parser.
	// e.g. username, password, domain etc.
	private static ArrayList<String> getInputFieldTypes(GenericFormsParser parser)
	{

		// Only text inputs contribute, so the list follows form order and may hold the same type
		// more than once.
		ArrayList<String> types = new ArrayList<String>();

		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();

		for (GenericFormsRequirement requirement : requirements) 
		{
			if (requirement.input instanceof GenericFormsTextInput)
			{
				types.add(requirement.credential.type);
			}
		}

		return types;
	}
	
	
	/**
	 * Method to check if there are error entries as part of form contents 
	 * Entries with label type "error" or "errortext" are considered as error entries 
	 * 
	 * @param parser - Instance of GenericFormsParser
	 * @return returns true if error entries are present as part of form contents otherwise returns false.
	 */
	private static boolean formContainsErrorEntries(GenericFormsParser parser) {
		boolean bErrorPresent = false;
		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();
		for (GenericFormsRequirement requirement : requirements) {
			// Exact, case-sensitive match: a label type of "Error" is not counted.
			if ("error".equals(requirement.label.type) || "errortext".equals(requirement.label.type)) {
				bErrorPresent = true;
				break;
			}
		}
		return bErrorPresent;
	}


	// Method to get the form element that is for the input field at index number "index".
	public static GenericFormsRequirement getInputFieldFormElement(GenericFormsParser parser, int index)
	{

		GenericFormsRequirement requirement = null;

		int inputFieldCount = 0;

		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();

		// The index counts text inputs only, so index 0 is the first text field even when labels
		// come before it. Returns null when the index is negative or not less than the number of
		// text inputs.
		for (GenericFormsRequirement r : requirements) 
		{
			if (! (r.input instanceof GenericFormsTextInput))
			{
				continue;
			}

			if (inputFieldCount == index) 
			{
				requirement = r;
				break;
			}

			inputFieldCount++;
		}

		return requirement;
	}


	// Method to get the set of form elements that display "field labels" e.g "User Name:" and 
	// the corresponding text input fields.
	public static ArrayList<GenericFormsRequirement> getInputFieldsAndLabels(GenericFormsParser parser)
	{

		ArrayList<GenericFormsRequirement> knownControls = new ArrayList<GenericFormsRequirement>();

		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();

		for (GenericFormsRequirement req : requirements) 
		{
			// Show all text input fields, and all labels that are not headings.
			if (req.input instanceof GenericFormsTextInput || 
					(req.input instanceof GenericFormsInput && 
					"none".equals(req.credential.type) && 
					!"heading".equals(req.label.type)))
			{
				// Form order is kept, and the layout shows widgets in this order.
				knownControls.add(req);
			}
		}
		
		return knownControls;
	}

	// Always reports that the form contains no "Password" field.
	public static boolean containsPassword(GenericFormsParser parser)
	{
		return false;
	}

	// Always reports that the form contains no "Passcode" field.
	public static boolean containsPasscode(GenericFormsParser parser)
	{
		return false;
	}
	
	// Method to check if the form contains a "Username" field.
	public static boolean containsUserName(GenericFormsParser parser)	
	{

		boolean returnValue = false;

		ArrayList<GenericFormsRequirement> inputFields = getInputFieldsAndLabels(parser);

		for (GenericFormsRequirement requirement : inputFields) 
		{
			if (requirement.label.text.equals("username"))
			{
				{
					returnValue = true;
					break;
				}
			}
		}

		return returnValue;
	}
	
	// Method to get number of input fields 
    // e.g. if there are three fields username, password, and domain it would return 3.
	public static int getInputFieldCount(GenericFormsParser parser)
	{
		// Only text inputs are counted; labels, buttons and checkboxes are not.
		int inputFieldCount = 0;

		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();

		for (GenericFormsRequirement requirement : requirements) 
		{
			if (requirement.input instanceof GenericFormsTextInput)
			{
				inputFieldCount++;
			}
		}

		return inputFieldCount;
	}

	// Method to get the form's "heading". 
	public static String getFormHeading(GenericFormsParser parser)
	{
		String heading = null;

		ArrayList<GenericFormsRequirement> requirements = parser.getFormElements();

		for (GenericFormsRequirement requirement : requirements) 
		{
			// The first heading wins; returns null when no label has type "heading".
			if ("heading".equals(requirement.label.type))
			{
				heading = requirement.label.text;
				break;
			}
		}

		return heading;

	}

	// Method to get a cleaned up version of the attribute corresponding to the KeyParserStatus from
	// the Generic Forms Parser.
    // e.g. ParserStatus is one of: Success, Error bad request, Error Internal Failure etc.
	public static ParserStatus getGenericFormsParserStatus(GenericFormsParser parser)
	{
		// Any status not listed here, including null, maps to StatusErrorOther.
		ParserStatus parserStatus = ParserStatus.StatusErrorOther;

		String status = parser.getStatus();

		if ("error-bad-request".equals(status))
		{
			parserStatus = ParserStatus.StatusErrorBadRequest;
		}
		else if ("error-internal-failure".equals(status))
		{
			parserStatus = ParserStatus.StatusErrorInternalFailure;
		}
		else if ("error-params-not-expected".equals(status))
		{
			parserStatus = ParserStatus.StatusErrorParamsNotExpected;
		}
		else if ("error-sessionid-invalid".equals(status))
		{
			parserStatus = ParserStatus.StatusErrorSessionInvalid;
		}
		else if ("success".equals(status))
		{
			parserStatus = ParserStatus.StatusSuccess;
		}

		return parserStatus;

	}

	// Method to get a cleaned up version of the attribute corresponding to the KeyParserResult from
	// the Generic Forms Parser.
    // e.g. ParserResult is one of: Cancelled, More Info, Update Credentials, Fail
	public static ParserResult getGenericFormsParserResult(GenericFormsParser parser)
	{
		// An unknown or null result is treated as ResultMoreInfo, the same as "more-info".
		ParserResult parserResult = ParserResult.ResultMoreInfo;

		String result = parser.getResult();

		if ("cancelled".equals(result))
		{
			parserResult = ParserResult.ResultCancelled;
		}
		else if ("more-info".equals(result))
		{
			parserResult = ParserResult.ResultMoreInfo;
		}
		else if ("update-credentials".equals(result))
		{
			parserResult = ParserResult.ResultUpdateCredential;
		}
		else if ("fail".equals(result))
		{
			parserResult = ParserResult.ResultFail;
		}

		return parserResult;

	}

	// Helper method to check if it would be appropriate to provide automatic answers to all the elements in GFM dialog
	public static boolean isAutoAnswerPossible(GenericFormsParser parser, Map<String, String> knownTypes)
	{
		// We will show the dialog box again if any of the following conditions hold:
		//	 1. ParserResult is not MoreInfo
		//	 2. ParserStatus is not Success
		//	 3. The number of input fields on the form is zero or greater than the number of types we know about.
		//	 4. Not all the types for the input fields is a type that we know about.

		boolean bResult = false;

		// The do/while(false) is a block that can be left early: each failed check breaks out with
		// bResult still false.
		do 
		{

			ParserStatus status = getGenericFormsParserStatus(parser);

			if (status != ParserStatus.StatusSuccess)
			{
				break;
			}

			ParserResult result = getGenericFormsParserResult(parser);

			if (result != ParserResult.ResultMoreInfo)
			{
				break;
			}

			int inputFieldCount = getInputFieldCount(parser);

			// Compares against the map size, not the field types. For example, three text fields
			// against two known types fails here, while two fields against three known types go on
			// to the per-type check.
			if (inputFieldCount > knownTypes.size() || inputFieldCount == 0)
			{
				break;
			}

			boolean bContinue = true;

			ArrayList<String> inputFieldTypes = getInputFieldTypes(parser);

			for (String type : inputFieldTypes) 
			{
				// Only keys are checked, so a known type mapped to null still counts as known.
				if (!knownTypes.containsKey(type))
				{
					bContinue = false;
					break;
				}
			}

			if (!bContinue)
			{
				break;
			}
			
			// If the form contains any error entries, display the form again.
			if (formContainsErrorEntries(parser)) {
				break;
			}

			bResult = true;

		} while(false);

		return bResult;
	}

	// Helper method to check if the form contains a "save credentials" checkbox
	public static boolean isSaveCredentialsCheckboxPresent(GenericFormsParser parser) {
		boolean bPresent = false;
		ArrayList<GenericFormsRequirement> elements = parser.getFormElements();
		for (GenericFormsRequirement element : elements) {
			// Both conditions are needed: a text field of type "savecredentials" does not count.
			if (element.input instanceof GenericFormsCheckBoxInput && "savecredentials".equals(element.credential.type)) {
				bPresent = true;
				break;
			}
		}
		return bPresent;
	}

	// Helper method to check if the form provides a cancel button text
	public static boolean isCancelButtonRequired(GenericFormsParser parser) {
		String cancelButtonText = parser.getCancelButtonText();
		// Null and "" both mean no cancel button.
		return !TextUtils.isEmpty(cancelButtonText);
	}

	// Helper method to check if the form is containing an confirmation message
	public static boolean isConfirmationMessagePresent(GenericFormsParser parser) {
		boolean bPresent = false;
		ArrayList<GenericFormsRequirement> elements = parser.getFormElements();
		for (GenericFormsRequirement element : elements) {
			if (element.input instanceof GenericFormsInput && "confirmation".equals(element.credential.type)) {
				bPresent = true;
				break;
			}
		}
		return bPresent;
	}

	// Helper method to add the StateContext parameter present in parser to the input user map
	public static void combineStateContextWithInputMap(GenericFormsParser parser, Map<String, String> inputMap) {
		// Overwrites any existing "StateContext" entry, so callers add it after the field values.
		inputMap.put("StateContext", parser.getStateContext());
	}

	/**
	 * Returns the Label of Button element belonging to GenericFormsParser
	 * @param parser - The GenericFormsParser object that corresponds to the
	 * 		processed XML input.
	 * @return The button Label
	 */
	public static String getSubmitButtonLabel(GenericFormsParser parser)
    {        
        String label = null;
		ArrayList<GenericFormsRequirement> widgets = parser.getFormElements();
        
        // There is no break, so with several buttons the last one's label is returned. Returns
        // null when the form has no button.
        for (GenericFormsRequirement widget: widgets)
        {
            if (widget.input instanceof GenericFormsButtonInput)
            {
				label = ((GenericFormsButtonInput)widget.input).button;
            }
        }
        
        return label;
    }

	/**
	 * Returns a boolean indicating if the GenericFormsParser contains
	 * an input field of type password.
	 */
	public static boolean isPasswordFieldPresent( GenericFormsParser parser )
	{
		boolean bPresent = false;
		ArrayList<String> inputFieldTypes = getInputFieldTypes( parser );

		for( String type : inputFieldTypes )
		{
			if( "password".equals( type ) )
			{
				bPresent = true;
				break;
			}
		}

		return bPresent;
	}

	/**
	 * Returns the password field requirement from the given requirements,
	 * or null if there is none or more than one.
	 */
	public static GenericFormsRequirement getPasswordField( Iterable<GenericFormsRequirement> requirements )
	{
		GenericFormsRequirement passwordField = null;

		for( GenericFormsRequirement r : requirements )
		{
			if( ( r.input instanceof GenericFormsTextInput ) &&
					"password".equals( r.credential.type ) )
			{
				// A second password field clears the result and stops the loop, so duplicates give
				// null rather than the first match.
				if( passwordField != null )
				{
					passwordField = null;
					break;
				}

				passwordField = r;
			}
		}

		return passwordField;
	}

	/**
	 * Returns the transmit map built from the known data.
	 *
	 * @param parser - The GenericFormsParser object that corresponds to the
	 * 		processed XML input.
	 * @param knownData - A Map that contains the values for each field
	 * 		where the key is the credential type.
	 */
	public static Map<String, String> getTransmitMap( GenericFormsParser parser, Map<String, String> knownData )
	{
		Map<String, String> transmitMap = new HashMap<String, String>();
		ArrayList<GenericFormsRequirement> candidateFormElements = getInputFieldsAndLabels(parser);

		for( GenericFormsRequirement element : candidateFormElements )
		{
			String id = element.credential.id;
			String type = element.credential.type;

			// Ignore all fields that don't have an id.
			if( ! "".equals( id ) )
			{
				// Buttons send DefaultButtonValue instead of a looked-up value.
				if( element.input instanceof GenericFormsButtonInput )
				{
					transmitMap.put( id, GenericFormUIViewBuilder.DefaultButtonValue );
					continue;
				}

				// The lookup uses the credential type, but the map key is the credential id.
				// Fields with no known value are left out rather than sent empty.
				String value = knownData.get( type );

				if( value != null )
				{
					transmitMap.put( id, value );
				}
			}
		}

		// Added last, so StateContext wins over any field whose id is "StateContext".
		combineStateContextWithInputMap( parser, transmitMap );

		return transmitMap;
	}

	// Enum to list the different ParserStatus values that can be returned by the GenericFormsParser
	public static enum ParserStatus
	{
		StatusSuccess,
		StatusErrorBadRequest,
		StatusErrorInternalFailure,
		StatusErrorParamsNotExpected,
		StatusErrorSessionInvalid,
		StatusErrorOther
	}

	// Enum to list the different ParserResult values that can be returned by the GenericFormsParser
	public static enum ParserResult
	{
		ResultMoreInfo,
		ResultCancelled,
		ResultUpdateCredential,
		ResultFail
	}
	
}
