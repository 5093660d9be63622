package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;

import java.util.ArrayList;
import java.util.Map;

public class GenericFormUIViewBuilder
{
	// The Default value for any button.
	public static final String DefaultButtonValue = "1";

	/**
	 * Builds the LinearLayout that will display the user visible widgets.
	 * 
	 * @param - parser The GenericFormsParser object that corresponds to the
	 *            processed XML input.
	 * @param - layout A LinearLayout that will be populated with widgets in the
	 *            order that these were specified in the XML.
	 * @param - host The Activity to use for creating the GenericFormEditText
	 *            instances.
	 * @param - editTextOptions The options to use for any editable fields.
	 * @param - textViewOptions The options to use for any fields that are not
	 *            editable.
	 */
	public static void buildLinearLayout(GenericFormsParser parser, GenericFormsLinearLayout layout, Activity host, int editTextOptions, int textViewOptions) 
	{
		// Records which requirements ended up in the layout, in order; getUserInputMap later reads
		// only this list.
		ArrayList<GenericFormsRequirement> usedFormElements = new ArrayList<GenericFormsRequirement>();
		ArrayList<GenericFormsRequirement> candidateFormElements = GenericFormsParserUtils.getInputFieldsAndLabels(parser);

		for (GenericFormsRequirement element : candidateFormElements)
		{
			View view = null;

			// Checked first, so a text input never falls into the label branch.
			if (element.input instanceof GenericFormsTextInput) 
			{
				GenericFormEditText editText = new GenericFormEditText(host);
				editText.mapStateToRequirement(element, editTextOptions);
				view = editText;

				// Certain types of Credentials should not be editable; this is a case by case basis.
				if ("username".equals(element.credential.type))
				{
					// Runs after mapStateToRequirement, so a username field stays disabled
					// whatever its read-only flag says.
					editText.setEnabled(false);
				}
			} 
			else if (element.input instanceof GenericFormsInput && "none".equals(element.credential.type)) 
			{
				GenericFormsTextView textView = new GenericFormsTextView(host);
				textView.mapStateToRequirement(element, textViewOptions);
				view = textView;
			} 
			else if (element.input instanceof GenericFormsButtonInput) 
			{
				// Do nothing here, this is the default button case and so we don't want to create any UI.
				view = null;
				// Buttons get no view but stay in the list, so getUserInputMap can send
				// DefaultButtonValue for them.
				usedFormElements.add(element);
			}

			if (view != null) 
			{
				// Only add the element only to an intermediate list if it was actually used to display a widget.
				layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				usedFormElements.add(element);
			}
		}

		// Tell the layout about what we added to it.
		layout.setRequirements(usedFormElements);
	}

	/**
	 * Fills the user input map and the transmit map from the widgets of the
	 * layout.
	 * 
	 * @param - layout The GenericFormsLinearLayout instance to query for the
	 *            user input.
	 * @param - userInputMap The map of input elements to their responses.
	 * @param - transmitMap The map of ids of the corresponding input elements
	 *            to their responses
	 */
	public static void getUserInputMap(GenericFormsLinearLayout layout, Map<GenericFormsRequirement, String> userInputMap, Map<String, String> transmitMap) 
	{
		// Precondition: buildLinearLayout has already run on this layout; otherwise this list is
		// null.
		ArrayList<GenericFormsRequirement> widgets = layout.getWidgets();

		for (GenericFormsRequirement widget : widgets) 
		{
			if (widget.input instanceof GenericFormsTextInput) 
			{
				String tag = widget.credential.id;
				// Fields without an id have no tag to look up and are skipped.
				if (! "".equals(tag)) 
				{
					// findViewWithTag matches with equals and returns the first hit, so two fields
					// sharing an id read the same view.
					GenericFormEditText editText = (GenericFormEditText)layout.findViewWithTag(tag);
					if (editText != null) 
					{
						String value = editText.getText().toString();
						userInputMap.put(widget, value);
						transmitMap.put(widget.credential.id, value);
					}
				}
			} 
			else if (widget.input instanceof GenericFormsButtonInput) 
			{
				// Buttons always send DefaultButtonValue and never go into userInputMap.
				transmitMap.put(widget.credential.id, DefaultButtonValue);
			}
		}
	}
}
