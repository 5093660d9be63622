/*
 * Builds and shows a reusable AlertDialog that asks for one to four text inputs described by a
 * FormInterface, then returns the typed values through a UIBuilderCallback. The constructor reads
 * the field count once and fixes the ordered list of edit-field ids. Each displayForm call
 * inflates the matching layout, fills hints, initial values, secret flags and the caption through
 * decorateDialog, and wires the buttons. On the positive button, collectUserInput reads the fields
 * into a map keyed by position, or by view tag when m_bUseDs is set, and passes it to
 * onPositiveButton; the negative button and a dialog cancel both end in onCancel.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class UIBuilder {
    public static final String STATE_CONTEXT = "StateContext";
    public static final String DEFAULT_VAL = "1";
    public static final int INVALID = -1;
    private boolean m_bUseDs = false;
    private boolean m_bDisplayAlert = false;
    private String m_positiveButtonText;
    private String m_negativeButtonText;
    private int m_numInputFields;
    private AlertDialog m_dialog;
    /**
     * View ids of the edit fields in screen order, at most four; list position i matches form
     * index i + 1.
     */
    private ArrayList<Integer> m_editTextList;
    /**
     * Values from the last positive click; this same map instance is handed to the callback and is
     * cleared at the start of every displayForm call.
     */
    private HashMap<String, String> m_userInputMap;
    private UIBuilderCallback m_UICallback;
    private InputMethodManager m_imm;
    private FormInterface m_form;
    private LayoutInflater m_layoutInflater;
    private View m_dialogView;
    private Context m_context;
    private String m_caption;
    private AuthCustomArgs m_customAuthArgs;

    /**
     * Creates the one dialog reused by every displayForm call and reads the field count from the
     * form only here, so later changes to that count are not picked up. A null or empty button
     * text falls back to the strOk or strCancel string resource.
     */
    public UIBuilder(FormInterface form, String captionText, String positiveButtonText, String negativeButtonText, Context context, UIBuilderCallback cb, boolean bDisplayAlert, AuthCustomArgs customAuthArgs) {
        m_imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        m_userInputMap = new HashMap<String, String>();
        m_editTextList = new ArrayList<Integer>();
        m_form = form;
        m_UICallback = cb;
        m_positiveButtonText = positiveButtonText;
        m_negativeButtonText = negativeButtonText;
        if (TextUtils.isEmpty(m_positiveButtonText))
            m_positiveButtonText = context.getResources().getString(R.string.strOk);
        if (TextUtils.isEmpty(m_negativeButtonText))
            m_negativeButtonText = context.getResources().getString(R.string.strCancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        m_dialog = builder.create();
        // Tapping outside does not cancel the dialog, so only the buttons or a cancel such as the
        // back key end the form.
        m_dialog.setCanceledOnTouchOutside(false);
        m_layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_caption = captionText;
        m_bDisplayAlert = bDisplayAlert;
        m_context = context;
        m_numInputFields = m_form.getNumInputFields();
        m_customAuthArgs = customAuthArgs;
        initializeFormIds();
    }

    /**
     * Counts 1 to 3 take that many ids; any other count, including 0, negatives and values above
     * 4, takes all four. This mapping must match the layout chosen in displayForm, or findViewById
     * will not find the listed ids in the inflated view.
     */
    private void initializeFormIds() {
        switch (m_numInputFields) {
            case 1:
                m_editTextList.add(R.id.firstEditField);
                break;
            case 2:
                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);
                break;
            case 3:
                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);
                m_editTextList.add(R.id.thirdEditField);
                break;
            case 4:
            default:
                m_editTextList.add(R.id.firstEditField);
                m_editTextList.add(R.id.secondEditField);
                m_editTextList.add(R.id.thirdEditField);
                m_editTextList.add(R.id.fourthEditField);
                break;
        }
    }

    /**
     * Appends a centered 14dip store description when one is set, then a row with the app icon
     * followed by the app name. The name is shown only inside the icon row, so a name without an
     * icon is not displayed; with null custom args nothing is added.
     */
    protected void addCustomAuthArgsToLayout(LinearLayout mainLayout, Context context) {

        if (m_customAuthArgs != null) {
            if (TextUtils.isEmpty(m_customAuthArgs.storeDescription) == false) {
                TextView descText = new TextView(context);
                descText.setText(m_customAuthArgs.storeDescription);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                descText.setGravity(Gravity.CENTER_HORIZONTAL);
                mainLayout.addView(descText,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if (m_customAuthArgs.appIcon != null) {
                LinearLayout appIconLayout = new LinearLayout(context);
                ImageView appIconView = new ImageView(context);
                appIconView.setImageBitmap(m_customAuthArgs.appIcon);
                appIconLayout.addView(appIconView);
                if (m_customAuthArgs.appName != null) {
                    TextView label = new TextView(context);
                    label.setText(m_customAuthArgs.appName);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                    label.setGravity(Gravity.CENTER_HORIZONTAL);
                    appIconLayout.addView(label);
                }
                mainLayout.addView(appIconLayout,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void displayForm() {
        // Clearing the map keeps a new display from returning stale entries to a callback that
        // still holds it.
        m_userInputMap.clear();
        int xmlID = INVALID;
        // Uses the same count-to-layout mapping as initializeFormIds: 2 fields give doubleinput,
        // which holds the first and second edit fields the id list expects, and 0 or 5 fall
        // through to fourinput.
        switch (m_numInputFields) {
            case 1:
                xmlID = R.layout.singleinput;
                break;
            case 2:
                xmlID = R.layout.doubleinput;
                break;
            case 3:
                xmlID = R.layout.tripleinput;
                break;
            case 4:
            default:
                xmlID = R.layout.fourinput;
                break;

        }

        // decorateDialog and the button handlers all look fields up in this view, so it must be
        // inflated first; each display gets a fresh view, so typed text does not carry over.
        m_dialogView = m_layoutInflater.inflate(xmlID, null);
        String dialogTitle;
        // A pending error string replaces the title. If it equals the strDSInvalidUsername
        // resource, ignoring case, the InavlidCredentialsErrorTitle resource is shown instead;
        // otherwise the error text is shown as it is.
        if (TextUtils.isEmpty(m_form.getErrorString()) == false) {
            dialogTitle = m_form.getErrorString();
            if (dialogTitle.equalsIgnoreCase(m_context.getResources().getString(R.string.strDSInvalidUsername))) {
                dialogTitle = m_context.getResources().getString(R.string.InavlidCredentialsErrorTitle);
            }
        } else {
            dialogTitle = m_form.getDialogTitle();
        }
        m_dialog.setTitle(dialogTitle);
        m_dialog.setView(m_dialogView);
        decorateDialog();

        m_dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Input is read before the keyboard is hidden and the callback runs, so the
                // callback receives the filled map.
                collectUserInput();
                m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(), 0);
                m_UICallback.onPositiveButton(m_userInputMap);
            }
        }
        );
        m_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(), 0);
                m_UICallback.onCancel();
            }
        }
        );

        // A cancel such as the back key does not go through either button, so this listener
        // reports it as onCancel.
        m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_imm.hideSoftInputFromWindow(m_dialogView.getWindowToken(), 0);
                m_UICallback.onCancel();
            }
        });

        m_dialog.show();
        m_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Walks the id list in order with a 1-based index. For two fields without m_bUseDs, the map
     * gets CollectFirstEditText and CollectSecondEditText, each mapped to that field's text; a
     * duplicate key overwrites the earlier entry.
     */
    private void collectUserInput() {
        Iterator<Integer> editTextItr = m_editTextList.iterator();
        int index = 0;
        Integer editTextID;
        while (editTextItr.hasNext()) {
            index += 1;
            editTextID = editTextItr.next();

            EditText formEditElem = (EditText) m_dialogView.findViewById(editTextID);
            String key;

            if (m_bUseDs) {
                // The tag is the credential id that decorateDialog stored on the field when
                // m_bUseDs is set.
                key = formEditElem.getTag().toString();
            } else {
                key = getPNAKey(index);
            }

            m_userInputMap.put(key, formEditElem.getText().toString());
        }
    }

    /**
     * Returns the key under which PNA expects the value of the edit field
     * at the given 1-based position, or null for any other position.
     */
    private String getPNAKey(final int nEdittextNum)
    {
        String retVal = null;
        switch(nEdittextNum)
        {
            case 1:
                retVal = "CollectFirstEditText";
                break;
            case 2:
                retVal = "CollectSecondEditText";
                break;
            case 3:
                retVal = "CollectThirdEditText";
                break;
            case 4:
                retVal = "CollectFourthEditText";
                break;
        }

        return retVal;
    }
    /**
     * Applies per-field settings from the form using 1-based indexes that follow the id list
     * order. The caption is shown only when m_caption is non-empty; otherwise it is set to GONE so
     * it takes no space.
     */
    private void decorateDialog() {
        
        Iterator<Integer> editTextItr = m_editTextList.iterator();
        int index = 0;
        Integer xmlID = 0;
        Integer editTextID = 0;

        if (m_bDisplayAlert) {
            m_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        }
        while (editTextItr.hasNext()) {
            index += 1;
            xmlID = index;
            if(xmlID ==  INVALID) {
                break;
            }
            editTextID = editTextItr.next();
            EditText formEditElem = (EditText) m_dialogView.findViewById(editTextID);
            if (m_bUseDs) {
                formEditElem.setTag(m_form.getCredentialID(xmlID));
            }

            // Labels become hints with any trailing colon removed; a null initial value leaves the
            // field empty, and secret fields get the password variation so their text is masked.
            String hintText = getStrippedText(m_form.getLabelDataText(xmlID));
            formEditElem.setHint(hintText);
            if (m_form.getInputTextInitialValue(xmlID) != null)
                formEditElem.setText(m_form.getInputTextInitialValue(xmlID));

            if (m_form.isInputTextSecret(xmlID)) {
                formEditElem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }
        }
        TextView captionView = (TextView) m_dialogView.findViewById(R.id.caption);

        if (!TextUtils.isEmpty(m_caption)) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(m_caption);
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    /**
     * Trims, drops one trailing colon and trims again, so "User name :" becomes "User name"; text
     * without a final colon is only trimmed.
     */
    private static String getStrippedText(String input) {
        input = input.trim();
        if (input.endsWith(":"))
            return (input.substring(0, input.length() - 1).trim());

        return input;

    }

}
