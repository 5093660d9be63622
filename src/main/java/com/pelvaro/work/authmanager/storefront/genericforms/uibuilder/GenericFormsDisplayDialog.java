package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;
import com.tellelin.avenger.R;

import java.util.HashMap;
import java.util.Map;

public class GenericFormsDisplayDialog
{

	/**
	 * Builds up the GenericForms Dialog. It checks if the auto-answer is
	 * possible. It it is, then the layout is populated and no display is
	 * shown to the user. Otherwise, the dialog being created is displayed
	 * to the user.
	 *
	 * @param host
	 *            - The callers Activity
	 * @param layout
	 *            - The LinearLayout that will host the widgets
	 * @param parser
	 *            - The GenericFormsParser that is processing the GenericForms
	 *            XML
	 * @param knownData
	 *            - The data that is known so far. e.g username etc
	 * @param populateData
	 * 			  - The data to be used for populating the edit text fields
	 * @param mode
	 *            - The mode representing the display characteristics for the
	 *            generic forms input control
	 * @param managedAppArgs
	 *            - The custom arguments (appIcon, appName) for the dialog title.
	 * @param callbacks
	 *            - The callbacks to use to notify the success and failure
	 *            scenarios.
	 */
	public static void displayGenericForm(final Activity host, final GenericFormsLinearLayout layout, final GenericFormsParser parser, final Map<String, String> knownData,
			final Map<String, String> populateData, GenericFormDisplayMode mode, AuthCustomArgs managedAppArgs, final IGenericFormsCallbacks callbacks)
	{
		final HashMap<String, String> transmitMap = new HashMap<String, String>();
		
		final HashMap<GenericFormsRequirement, String> userinput = new HashMap<GenericFormsRequirement, String>();
		// Auto-answer needs both the mode and isAutoAnswerPossible; if either fails, the dialog is
		// shown.
		if (mode == GenericFormDisplayMode.DisplayAllowAutoAnswer
				&& GenericFormsParserUtils.isAutoAnswerPossible(parser, knownData))
		{
			// The layout is built here only for auto-answer, where it is never shown but its fields
			// carry the values; displayGenericFormAlways builds it for the dialog.
			GenericFormUIViewBuilder.buildLinearLayout(parser, layout, host, GenericFormEditText.TextInputOptionRemoveTrailingColon, GenericFormsTextView.TextSizeLarge | GenericFormsTextView.TextCenterHorizontal);
			// If auto-answer is possible, get the user's input and notify the
			// caller.
			layout.populateFields(knownData);
			// Values are read back from the edit texts, so a field with a non-empty initial value
			// sends that value rather than the one in knownData.
			GenericFormUIViewBuilder.getUserInputMap(layout, userinput, transmitMap);
			// StateContext is added after the field values, so it overrides a field with the same
			// id.
			GenericFormsParserUtils.combineStateContextWithInputMap(parser, transmitMap);
			// Called before this method returns; no dialog is shown on this path.
			callbacks.onGenericFormOK(parser, userinput, transmitMap);
		}
		else
		{
			// Auto-answer is not possible. Display the form to the user to get
			// the info.
			displayGenericFormAlways(host, layout, parser, populateData, managedAppArgs, callbacks);
		}
	}

	/**
	 * Creates and displays the Generic Forms dialog. It also has hooks into the
	 * IGenericFormsCallbacks implementation interfaces to notify the caller if
	 * the dialog was confirmed or cancelled by the user.
	 *
	 * @param host
	 *            - The callers Activity
	 * @param layout
	 *            - The LinearLayout that will host the widgets
	 * @param parser
	 *            - The GenericFormsParser that is processing the GenericForms
	 *            XML
	 * @param populateData
	 *            - The data to be used for populating the edit text fields. e.g username
	 * @param managedAppArgs
	 *            - The custom args (appIcon, appName) for the dialog title.
	 * @param callbacks
	 *            - The callbacks to use to notify the success and failure
	 *            scenarios.
	 */
	public static void displayGenericFormAlways( final Activity host, final GenericFormsLinearLayout layout, final GenericFormsParser parser,
			final Map<String, String> populateData, AuthCustomArgs managedAppArgs, final IGenericFormsCallbacks callbacks )
	{
		final HashMap<String, String> transmitMap = new HashMap<String, String>();

		GenericFormUIViewBuilder.buildLinearLayout(parser, layout, host, GenericFormEditText.TextInputOptionRemoveTrailingColon, GenericFormsTextView.TextSizeLarge | GenericFormsTextView.TextCenterHorizontal);
		final HashMap<GenericFormsRequirement, String> userInputMap = new HashMap<GenericFormsRequirement, String>();
		// populateData fills only fields whose initialValue is "".
		layout.populateFields(populateData);

		// Create the builder for our OK/Cancel dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setView(layout);

		String okButtonText = GenericFormsParserUtils.getSubmitButtonLabel(parser);
		// Only null falls back to the default; an empty button label is used as it is.
		if (okButtonText == null) {
			// If not set from the GFM, it defaults to "OK"
			okButtonText = host.getString(android.R.string.ok);
		}

		builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// The maps are filled when OK is pressed, not when the dialog is built.
				GenericFormUIViewBuilder.getUserInputMap(layout, userInputMap, transmitMap);
				GenericFormsParserUtils.combineStateContextWithInputMap(parser, transmitMap);
				callbacks.onGenericFormOK(parser, userInputMap, transmitMap);
			}
		});

		// The cancel button is added only when the form supplies a non-empty cancel text.
		if (GenericFormsParserUtils.isCancelButtonRequired(parser)) {
			String cancelButtonText = parser.getCancelButtonText();
			if (TextUtils.isEmpty(cancelButtonText)) {
				// If not set from the GFM, it defaults to "Cancel"
				cancelButtonText = host.getString(android.R.string.cancel);
			}

			builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callbacks.onGenericFormCancelled(parser);
				}
			});

		}
		// The back key also reports cancellation, even when there is no cancel button, so
		// onGenericFormCancelled can come from either path.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callbacks.onGenericFormCancelled(parser);
			}
		});

		setTitle(host, builder, GenericFormsParserUtils.getFormHeading(parser), managedAppArgs);

		builder.show();
	}

	/**
	 * Creates and displays the Generic Forms error dialog. This dialog has a positive ok button and a cancel 
	 * listener that notifies the caller if the dialog was dismissed either by pressing back key or OK button.
	 * This dialog does nothing apart from displaying the returned error message to the user and exiting itself 
	 * once it is dismissed.
	 *
	 * @param host	- The callers Activity
	 * @param parser - The GenericFormsParser that is processing the GenericForms
	 *            XML
	 * @param errorString - The error string from XML that needs to be displayed to user
	 * @param callback - The callback to use to notify the caller about dialog dismissal
	 */
	
	public static void displayErrorDialog( final Activity host,  final GenericFormsParser parser, final String errorString, 
			final IGenericFormErrorCallback callback )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		
		builder.setMessage(errorString);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK and cancel both call onErrorDialogDismiss, so the caller gets the same call
				// however the dialog closes.
				callback.onErrorDialogDismiss();
			}
		});


		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onErrorDialogDismiss();
			}
		});
		builder.show();
		
	}

	/**
	 * Sets the title of the generic forms dialog. If an app icon is
	 * available, the dialog is set up with the app's icon and app name.
	 * Otherwise it falls back to the form heading or a generic title.
	 *
	 * @param context - The Activity context to display the dialog.
	 * @param builder - The builder used to construct the dialog.
	 * @param title - The title parsed from GFM, used when there is no
	 *            app name.
	 * @param managedAppArgs - The custom arguments holding the app icon and name
	 */
	private static void setTitle( Context context, AlertDialog.Builder builder, String title, AuthCustomArgs managedAppArgs)
	{
		String dialogTitle = null;
		// The app name is used only when an icon is present; without an icon, the heading or the
		// default string is used.
		if( managedAppArgs != null && managedAppArgs.appIcon != null )
		{
			ImageView imageView = new ImageView( context );
			imageView.setImageBitmap( managedAppArgs.appIcon );
			builder.setIcon( imageView.getDrawable() );
			dialogTitle = managedAppArgs.appName;
		}

		// An empty app name also falls back: to the heading first, then to enterYourCredentials.
		if( TextUtils.isEmpty( dialogTitle ) )
		{
			if( TextUtils.isEmpty( title ) )
			{
				dialogTitle = context.getResources().getString( R.string.enterYourCredentials );
			}
			else
			{
				dialogTitle = title;
			}
		}

		builder.setTitle( dialogTitle );
	}
}
