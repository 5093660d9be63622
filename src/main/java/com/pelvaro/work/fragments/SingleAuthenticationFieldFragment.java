/*
 * Shows one text field for a security token, an offline password or a confirmation of that
 * password, choosing the hint and button label from the FragmentAuthType stored in its arguments.
 * The newInstance overloads chain so that each one adds a single argument key on top of the
 * simpler one. onCreateView inflates the layout and sets the optional title, and onActivityCreated
 * finds the field views, applies the type-specific text and wires the button. A button press sends
 * either an empty-text notice or the entered text, along with any numeric pin given at creation,
 * to the host activity, which must implement AuthFragmentCallbacks. The async-task hooks swap the
 * button for an animated spinner while work is running.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.work.activities.Constants;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;

/**
 * single authentication fragment to enter either a security token or an offline password, depending upon
 * the auth type.
 */
public class SingleAuthenticationFieldFragment extends AuthFragment {

    private EditText m_editText;
    private Button m_logonButton;
    private TextView m_hintText;
    private InputMethodManager m_imm;
    private CustomTextView m_fragmentTitle;
    /**
     * Key under which the FragmentAuthType is stored; every factory sets it, and adjustDisplay
     * depends on it being present.
     */
    private static final String FRAGMENT_AUTH_TYPE = "frgamentAuthType";
    private static final String EDIT_HINT_TEXT = "editHintText";
    private static final String HINT_TEXT = "hintText";
    /**
     * Carries a pin from an earlier step so that onCorrectTextEntered can pass it on with the new
     * text.
     */
    private static final String NUMERIC_PIN = "numericPin";
    private static final String TITLE = "title";

    /**
     * details about the fragment Type.
     */
    public enum FragmentAuthType {
        SECURITY_TOKEN,
        OFFLINE_PASSWORD,
        CONFIRM_OFFLINE_PASSWORD;
    }

    /**
     * Call back to be implemented by a registered listener to get callbacks.
     */
    public interface AuthFragmentCallbacks {
        /**
         * called by fragment on a correct text Entered.
         * 
         * @param numericPin
         *            the numeric pin passed to the fragment, may be null
         * @param editText
         *            the text entered by the user
         */
        void onCorrectTextEntered(String numericPin, String editText);

        /**
         * called by fragment when empty text is entered.
         */
        void onEmptyTextEntered();
    }

    /**
     * A static function that makes this fragment. 
     * 
     */
    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType,
            int titleStringId,
            int hintTextId,
            String editTextHint) {
        // Adds a custom field hint that adjustDisplay applies after the type-based hint, so it
        // takes priority.
        SingleAuthenticationFieldFragment myFragment = newInstance(fragmentAuthType,
                titleStringId,
                hintTextId);
        myFragment.getArguments().putString(EDIT_HINT_TEXT, editTextHint);
        return myFragment;
    }

    /**
     * Static function to be called for making an instance of this
     * fragment with a title and a hint. 
     * 
     */
    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType,
            int titleStringId,
            int hintTextId) {
        SingleAuthenticationFieldFragment myFragment = newInstance(fragmentAuthType, titleStringId);
        myFragment.getArguments().putInt(HINT_TEXT, hintTextId);
        return myFragment;
    }

    /**
     * Static function to be called for making an instance of this
     * fragment with a title . 
     * 
     */
    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType,
            int titleStringId) {
        SingleAuthenticationFieldFragment myFragment = newInstance(fragmentAuthType);
        myFragment.getArguments().putInt(TITLE, titleStringId);
        return myFragment;
    }

    /**
     * Static function to be called for making an instance of this fragment. 
     * 
     */
    public static SingleAuthenticationFieldFragment newInstance(FragmentAuthType fragmentAuthType) {
        SingleAuthenticationFieldFragment myFragment = new SingleAuthenticationFieldFragment();
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_AUTH_TYPE, fragmentAuthType);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * static function to be called to make an instance of and pass the numeric pin.
     * 
     */
    public static SingleAuthenticationFieldFragment newInstance(String numericPin, FragmentAuthType fragmentAuthType) {
        SingleAuthenticationFieldFragment myFragment = new SingleAuthenticationFieldFragment();
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_AUTH_TYPE, fragmentAuthType);
        // The pin is stored as a Serializable and read back with getString, which works because
        // the stored value is a String.
        args.putSerializable(NUMERIC_PIN, numericPin);
        myFragment.setArguments(args);
        return myFragment;
    }

    private void adjustDisplay() {

        // A missing type would be null here, and switching on a null enum throws
        // NullPointerException.
        FragmentAuthType fragmentAuthType =
                (FragmentAuthType) getArguments().getSerializable(FRAGMENT_AUTH_TYPE);
        switch (fragmentAuthType) {
        case SECURITY_TOKEN:
            // Only the security token type replaces the message title text.
            m_fragmentTitle.setText(R.string.strOTPOnlyMsg);
            m_editText.setHint(R.string.strRsaSecurId);
            m_logonButton.setText(R.string.signOn);
            break;
        case OFFLINE_PASSWORD:
            m_editText.setHint(R.string.alphanumericOfflinePasscode);
            m_logonButton.setText(R.string.strNext);
            break;

        case CONFIRM_OFFLINE_PASSWORD:
            m_editText.setHint(R.string.strReEnterAlphanumericOfflinePassword);
            // Clearing focus and then requesting it again moves the cursor onto the confirmation
            // field.
            m_editText.clearFocus();
            m_editText.requestFocus();
            m_logonButton.setText(R.string.signOn);
            break;

        }
        // if there is a specified hint text. 
        if (getArguments().getString(EDIT_HINT_TEXT) != null) {
            m_editText.setHint(getArguments().getString(EDIT_HINT_TEXT));
        }

        if (m_hintText != null) {
            // The hint line shows only when a hint id was passed and it is not
            // Constants.INVALID_STRING_ID.
            if (!getArguments().containsKey(HINT_TEXT) || getArguments().getInt(HINT_TEXT) == Constants.INVALID_STRING_ID) {
                m_hintText.setVisibility(View.GONE);
            }
            else {
                m_hintText.setVisibility(View.VISIBLE);
                m_hintText.setText(getArguments().getInt(HINT_TEXT));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement AuthFragmentCallbacks.
        final AuthFragmentCallbacks authFragmentCallback = (AuthFragmentCallbacks) getActivity();
        // The views are looked up here rather than in onCreateView, and they must be found before
        // adjustDisplay and onResume use them.
        m_editText = (EditText) getView().findViewById(R.id.CollectFirstEditText);
        m_logonButton = (Button) getView().findViewById(R.id.logon_ftuaddacount);
        m_hintText = (TextView) getView().findViewById(R.id.hintText);
        m_fragmentTitle = (CustomTextView) getView().findViewById(R.id.msgTitle);
        adjustDisplay();
        m_logonButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String userEnteredText = m_editText.getText().toString();
                // An empty field goes to onEmptyTextEntered, and any other text goes to
                // onCorrectTextEntered with the stored pin, which is null when no pin was passed.
                if (TextUtils.isEmpty(userEnteredText)) {
                    authFragmentCallback.onEmptyTextEntered();
                }
                else {
                    authFragmentCallback.onCorrectTextEntered(
                            getArguments().getString(NUMERIC_PIN), userEnteredText);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container with false lets the layout take the parent's layout params without
        // adding it to the parent yet.
        View view = inflater.inflate(R.layout.single_authentication_field, container, false);

        // A title argument shows the title text in place of the logo image.
        if (getArguments().containsKey(TITLE)) {
            CustomTextView titleView = (CustomTextView) view.findViewById(R.id.fragmentTitle);
            titleView.setText(getArguments()
                    .getInt(TITLE));
            titleView.setVisibility(View.VISIBLE);
            ImageView titleImage = (ImageView) view.findViewById(R.id.titleImage);
            titleImage.setVisibility(View.GONE); // hide the logo image.
        }

        m_imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // m_editText is already set here because onActivityCreated runs before onResume.
        m_imm.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * resets the text Entered.
     */
    public void reset() {
        // The check lets reset be called before onActivityCreated has found the field.
        if (m_editText != null) {
            m_editText.setText("");
        }
    }

    @Override
    public void onAsyncTaskPreExecute() {
        // The button is swapped for the spinner only when the layout holds a spinner view, and the
        // spinner's background is used as a frame animation.
        View v = getView().findViewById(R.id.spinner_progress_view);
        if (v != null) {
            m_logonButton.setVisibility(View.GONE);
            v.setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.spinner_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) v.getBackground();
            frameAnimation.start();
        }
    }

    @Override
    public void onAsyncTaskDismiss() {
        // Restores the button and hides the spinner, again only when the spinner view exists.
        View v = getView().findViewById(R.id.spinner_progress_view);
        if (v != null) {
            m_logonButton.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetFinished() {

    }

}
