/*
 * Collects up to two secret entries on a sign-in screen and hands them to the hosting activity
 * through MultipleFieldAuthenticationFragmentCallbacks. newInstance packs the display mode, reset
 * flag, username and offline flag into the arguments bundle; onActivityCreated reads them back,
 * binds the views, attaches text watchers and calls adjustDisplay, which picks the visible fields,
 * their hints and the title for the display mode. The logon button's click behaviour is swapped at
 * runtime between onSubmit, onReset and onOnlineAuth by the error and reset methods, while
 * changeDisplayMessage enables or disables it as the user types. The branding bitmap lives in a
 * static field shared by every instance. View-based methods rely on onCreateView and
 * onActivityCreated having run first.
 */
package com.pelvaro.work.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

public class MultipleFieldAuthenticationFragment extends AuthFragment
{
    // Log handle
    private static final Logger m_logger = Logger.getLogger("MultipleFieldAuthenticationFragment");

    // First line components
    private EditText m_firstEditText;
    /**
     * A TextView used as the logon button. Its label doubles as state: changeDisplayMessage
     * compares it with the sign-on string to decide whether empty input may disable it.
     */
    private TextView m_logonButton;
    /**
     * Shown for error messages and the reset screen, hidden once input clears an error or the
     * reset finishes.
     */
    private TextView m_hintOrErrorText;
    private CustomTextView m_fragmentTitle;

    // Second line components
    private EditText m_secondEditText;

    // Callback object
    private MultipleFieldAuthenticationFragmentCallbacks authFragmentCallback;

    // Fragment arguments
    private static final String PARAM_DISPLAY_MODE = "displayMode";
    private static final String PARAM_IS_RESET = "isReset";
    /**
     * The username is stored with putSerializable and read back with getSerializable plus a cast
     * to String.
     */
    private static final String PARAM_USERNAME = "userName";
    private static final String PARAM_OFFLINE = "offline";

    // Fragment parameters
    private SignInActivity.DisplayMode m_displayMode;
    /**
     * Set from the arguments or by adjustDisplay, and cleared in onStop.
     */
    private boolean m_isReset = false;
    private String m_userName;
    /**
     * Only chooses between the offline and online title strings in the PIN_ONLY and PASSWORD_ONLY
     * modes.
     */
    private boolean m_isOffline = false;

    // Keyboard handle
    InputMethodManager m_iMM;

    // Whether an error message is currently shown.
    private boolean m_isErrorDisplayed = false;
    /**
     * Shown read-only on the reset screen when a username was supplied; hidden again by
     * showCommonErrorChanges and resetFinished.
     */
    private EditText m_userNameEditText;

    /**
     * True from showResetScreen until resetFinished; while it is true, adjustDisplay forces the
     * first field's hint to the password string.
     */
    private boolean m_isResetDisplayed = false;

    // WorxPin branding image
    private static Bitmap s_BrandingBitMap = null;

    public boolean isResetDisplayed()
    {
        return m_isResetDisplayed;
    }

    /**
     * Implemented by the hosting activity. onActivityCreated casts getActivity() to this type, so
     * a host that does not implement it fails there with a ClassCastException.
     */
    public interface MultipleFieldAuthenticationFragmentCallbacks
    {
        /**
         * Each text argument is null when its field was hidden; onSubmit passes null for
         * phoneNumber.
         */
        void onCredentialsGathered(String phoneNumber, String firstEditTextText, String secondEditTextText);

        void onForgotWorxPinClicked();

        void onOnlineAuthClicked();
    }

    /**
     * Listener for the reset button.
     */
    private View.OnClickListener onReset = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Puts the button back into submit mode before notifying, so a later click submits
            // credentials instead of firing the reset callback again.
            m_logger.d("onReset clicked");
            m_hintOrErrorText.setVisibility(View.GONE);
            m_logonButton.setText(getString(R.string.signOn));

            // Make the Sign on button function become the onSubmit function
            m_logonButton.setOnClickListener(onSubmit);

            //Call back for worxPin activity
            authFragmentCallback.onForgotWorxPinClicked();
        }
    };


    /**
     * Listener for the submit button.
     */
    private View.OnClickListener onSubmit = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            m_logger.d("onSubmit clicked");
            // Never assigned below, so the callback always receives null here.
            String phoneNumber = null;
            String firstEditTextText = null;
            String secondEditTextText = null;

            // Only visible fields are read and checked. A hidden field leaves its value null; for
            // example in PASSCODE_ONLY the first value stays null and only the second must be
            // non-empty.
            if (m_firstEditText.getVisibility() == View.VISIBLE)
            {
                firstEditTextText = m_firstEditText.getText().toString();

                // An empty visible field shows an alert and returns, so the callback is never
                // reached with an empty string.
                if (TextUtils.isEmpty(firstEditTextText))
                {
                    Utils.displayAlertInAgent(getActivity(), getString(R.string.enterPassword));
                    return;
                }
            }
            if (m_secondEditText.getVisibility() == View.VISIBLE)
            {
                secondEditTextText = m_secondEditText.getText().toString();

                if (TextUtils.isEmpty(secondEditTextText))
                {
                    Utils.displayAlertInAgent(getActivity(), getString(R.string.enterSecurityToken));
                    return;
                }
            }
            authFragmentCallback.onCredentialsGathered(phoneNumber, firstEditTextText, secondEditTextText);
        }
    };

    /**
     * Listener for the online authentication button.
     */
    private View.OnClickListener onOnlineAuth = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            m_logger.d("onlineAuth clicked");

            // Notifies the activity first, then removes the error text and puts the button back
            // into submit mode.
            authFragmentCallback.onOnlineAuthClicked();
            m_hintOrErrorText.setText("");
            m_hintOrErrorText.setVisibility(View.GONE);
            m_logonButton.setOnClickListener(onSubmit);
            m_logonButton.setText(getString(R.string.signOn));
            // Cleared so the next keystroke in changeDisplayMessage does not repeat the
            // error-dismissal steps.
            m_isErrorDisplayed = false;
        }
    };

    /**
     * Needs the views bound in onActivityCreated, since it looks up images through getView() and
     * uses the cached fields. With a bitmap, the image is set only while the branding view is not
     * yet visible. Without one, the title image is shown instead. The reset screen is applied
     * before the mode switch, so the switch's hints and visibility take effect after it.
     */
    public void adjustDisplay(SignInActivity.DisplayMode displayMode, boolean clear, Bitmap brandingBitMap, boolean isReset, boolean isOffline)
    {
        m_logger.d("adjustDisplay: clear-" + clear + ", isReset-" + isReset + ", isOffline-" + isOffline);

        s_BrandingBitMap = brandingBitMap;
        m_isReset = isReset;
        m_isOffline = isOffline;

        ImageView brandingImageView = (ImageView) getView().findViewById(R.id.brand);
        ImageView titleImageView = (ImageView) getView().findViewById(R.id.title);

        if (brandingBitMap != null)
        {
            if (brandingImageView.getVisibility() != View.VISIBLE)
            {
                titleImageView.setVisibility(View.GONE);
                brandingImageView.setImageBitmap(brandingBitMap);
                brandingImageView.setVisibility(View.VISIBLE);
                m_fragmentTitle.setVisibility(View.GONE);
            }
        } else
        {
            titleImageView.setVisibility(View.VISIBLE);
            brandingImageView.setVisibility(View.GONE);
            m_fragmentTitle.setVisibility(View.GONE);
        }

        // Clearing also fires the text watchers; only the button colour is set here, and its
        // clickability is left as it was.
        if (clear)
        {
            m_firstEditText.setText("");
            m_secondEditText.setText("");
            m_hintOrErrorText.setVisibility(View.GONE);
            m_isErrorDisplayed = false;
            m_logonButton.setTextColor(Color.GRAY);
        }

        if (m_isReset)
        {
            showResetScreen();
        }

        m_displayMode = displayMode;

        // A null display mode throws a NullPointerException at this switch, and a mode with no
        // case leaves the fields as they were.
        switch (m_displayMode)
        {
            case PASSWORD_AND_PASSCODE:
                m_fragmentTitle.setText(R.string.strOnlinePasswordOTPMsg);
                m_fragmentTitle.setVisibility(View.VISIBLE);

                m_firstEditText.setVisibility(View.VISIBLE);
                m_firstEditText.setHint(R.string.strPassword);

                m_secondEditText.setVisibility(View.VISIBLE);
                m_secondEditText.setHint(R.string.strPasscode);
                break;

            // Both images are hidden in this mode even when branding was just shown; the title
            // text is used instead.
            case PIN_ONLY:
                m_firstEditText.setHint(R.string.alphanumericOfflinePasscode);
                m_firstEditText.setVisibility(View.VISIBLE);

                if (m_isOffline)
                {
                    m_fragmentTitle.setText(R.string.strOfflinePasscodeMsg);
                } else
                {
                    m_fragmentTitle.setText(R.string.strOnlinePasscodeMsg);
                }

                m_fragmentTitle.setVisibility(View.VISIBLE);
                titleImageView.setVisibility(View.GONE);
                brandingImageView.setVisibility(View.GONE);

                m_secondEditText.setVisibility(View.GONE);
                break;

            // The first field is hidden, so focus goes straight to the passcode field.
            case PASSCODE_ONLY:
                m_firstEditText.setVisibility(View.GONE);
                m_fragmentTitle.setText(R.string.strOTPOnlyMsg);
                m_fragmentTitle.setVisibility(View.VISIBLE);

                m_secondEditText.setVisibility(View.VISIBLE);
                m_secondEditText.setHint(R.string.strPasscode);
                m_secondEditText.requestFocus();
                break;

            case PIN_AND_PASSCODE:
                m_fragmentTitle.setText(R.string.strOnlinePasscodeOTPMsg);
                m_fragmentTitle.setVisibility(View.VISIBLE);

                m_firstEditText.setHint(R.string.alphanumericOfflinePasscode);
                m_firstEditText.setVisibility(View.VISIBLE);

                m_secondEditText.setHint(R.string.strPasscode);
                m_secondEditText.setVisibility(View.VISIBLE);
                break;

            // The first field is emptied here even when clear is false.
            case PASSWORD_ONLY:
                m_firstEditText.setVisibility(View.VISIBLE);
                m_firstEditText.setHint(R.string.strPassword);
                m_firstEditText.setText("");

                m_secondEditText.setVisibility(View.GONE);

                if (m_isOffline)
                {
                    m_fragmentTitle.setText(R.string.strOfflinePasswordMsg);
                } else
                {
                    m_fragmentTitle.setText(R.string.strOnlinePasswordMsg);
                }

                m_fragmentTitle.setVisibility(View.VISIBLE);
                titleImageView.setVisibility(View.GONE);
                brandingImageView.setVisibility(View.GONE);
                break;
        }

        // Applied after the switch so a reset screen always asks for a password, whatever hint the
        // mode set.
        if (m_isResetDisplayed)
        {
            m_firstEditText.setHint(R.string.strPassword);
        }

        // Focuses and raises the keyboard for the first visible field, as chosen in showKeyboard.
        showKeyboard();
    }

    /*
    Create a new instance of multipleFieldAuthenticationFragment, providing display mode,flag for if this
    is for password/pin reset and offline flag as arguments.
    */
    public static MultipleFieldAuthenticationFragment newInstance(SignInActivity.DisplayMode displayMode, Bitmap brandingBitMap,
                                                                  boolean isReset, String username, boolean isOffline)
    {
        // Set on the static field because the bitmap is not part of the arguments bundle.
        s_BrandingBitMap = brandingBitMap;
        MultipleFieldAuthenticationFragment myFragment = new MultipleFieldAuthenticationFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_DISPLAY_MODE, displayMode);
        args.putBoolean(PARAM_IS_RESET, isReset);
        args.putSerializable(PARAM_USERNAME, username);
        args.putBoolean(PARAM_OFFLINE, isOffline);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity receives the callbacks
        authFragmentCallback = (MultipleFieldAuthenticationFragmentCallbacks) getActivity();

        // Retrieve the parameters.
        m_userName = (String) getArguments().getSerializable(PARAM_USERNAME);
        m_isReset = getArguments().getBoolean(PARAM_IS_RESET);
        m_displayMode = (SignInActivity.DisplayMode) getArguments().getSerializable(PARAM_DISPLAY_MODE);
        m_isOffline = getArguments().getBoolean(PARAM_OFFLINE);

        // Initialize first line components
        m_logonButton = (TextView) getView().findViewById(R.id.logon_ftuaddacount);
        // The button starts in submit mode; the error and reset methods swap this listener later.
        m_logonButton.setOnClickListener(onSubmit);

        m_userNameEditText = (EditText) getView().findViewById(R.id.username);

        m_fragmentTitle = (CustomTextView) getView().findViewById(R.id.fragmentTitle);

        // The first field is bound to the CollectSecondEditText view and the second field to
        // CollectThirdEditText.
        m_firstEditText = (EditText) getView().findViewById(R.id.CollectSecondEditText);
        m_firstEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The visibility guard stops programmatic setText("") on a hidden field from
                // changing the button state.
                if (m_firstEditText.getVisibility() == View.VISIBLE)
                {
                    changeDisplayMessage(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        m_secondEditText = (EditText) getView().findViewById(R.id.CollectThirdEditText);
        m_secondEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (m_secondEditText.getVisibility() == View.VISIBLE)
                {
                    changeDisplayMessage(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Initialize text views.
        m_hintOrErrorText = (TextView) getView().findViewById(R.id.hintOrErrorText);

        // The initial layout clears both fields; the flags are then reset and the button greyed
        // after adjustDisplay has run.
        adjustDisplay(m_displayMode, true, s_BrandingBitMap, m_isReset, m_isOffline);
        m_isErrorDisplayed = false;
        m_isResetDisplayed = false;
        m_logonButton.setTextColor(Color.GRAY);
    }


    /**
     * Inflate layout for this fragment
     *
     * @param inflater  Layout inflater
     * @param container ViewGroup that hosts this fragment
     * @param savedInstanceState Saved state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.multiple_auth_fields, container, false);
        // Cached here for onResume and showKeyboard, so those must not run before the view is
        // created.
        m_iMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Drops the reset request when the fragment stops.
        m_isReset = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks for the soft keyboard against the fragment's root view each time it resumes.
        m_iMM.showSoftInput(getView(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called by both text watchers. Empty text disables the button only while its label is the
     * sign-on string. For example, showError clears the fields, which fires this with length 0,
     * but the label then holds resetString, so the reset button stays clickable. Non-empty text
     * dismisses any displayed error, restores submit mode and enables the button.
     */
    public void changeDisplayMessage(CharSequence s)
    {
        if (s.length() == 0)
        {
            m_logger.d("changeDisplayMessage length 0");
            if (m_logonButton.getText().equals(getString(R.string.signOn)))
            {
                m_logger.d("disable logonButton");
                setLogonButton(m_logonButton, false);
            }
        } else
        {
            m_logger.d("changeDisplayMessage enable");
            if (m_isErrorDisplayed)
            {
                m_logger.d("changeDisplayMessage enable, errorDisplayed");
                m_hintOrErrorText.setVisibility(View.GONE);

                m_logonButton.setOnClickListener(onSubmit);

                m_logonButton.setText(getString(R.string.signOn));
            }

            m_isErrorDisplayed = false;
            setLogonButton(m_logonButton, true);

            // Restore the sign-on label if the button has no text
            if (m_logonButton.getText().equals(""))
            {
                m_logger.d("changeDisplayMessage setting signOn text");
                m_logonButton.setText(getString(R.string.signOn));
            }
        }
    }

    /**
     * The reset listener is attached only when resetString is non-null. Otherwise the listener is
     * left unchanged, and showCommonErrorChanges has already disabled the button.
     */
    public void showError(String errorString, String resetString)
    {
        m_logger.d("showError errorString:" + errorString + ", resetString:" + resetString);

        showCommonErrorChanges(errorString, resetString);

        if (resetString != null)
        {
            m_logonButton.setOnClickListener(onReset);
        }
    }

    /**
     * Unlike showError, it always routes the next click to onOnlineAuth, whether resetString is
     * null or not.
     */
    public void showADAsUserEntropyError(String errorString, String resetString)
    {
        m_logger.d("showADAsUserEntropyError errorString:" + errorString + ", resetString:" + resetString);

        showCommonErrorChanges(errorString, resetString);
        m_logonButton.setOnClickListener(onOnlineAuth);
    }

    /**
     * Clearing the fields fires the watchers before the error flag and label are set, so the final
     * enabled state comes from the resetString check at the end. A null resetString leaves the
     * button label empty, and the next typed character restores the sign-on text in
     * changeDisplayMessage. The soft keyboard is set to always show.
     */
    public void showCommonErrorChanges(String errorString, String resetString)
    {
        m_userNameEditText.setVisibility(View.GONE);

        m_firstEditText.setText("");
        m_secondEditText.setText("");

        m_hintOrErrorText.setVisibility(View.VISIBLE);
        m_hintOrErrorText.setText(errorString);
        m_isErrorDisplayed = true;

        m_logonButton.setText(resetString);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        if (resetString != null)
        {
            setLogonButton(m_logonButton, true);
        } else
        {
            setLogonButton(m_logonButton, false);
        }
    }

    /**
     * The username is shown but made uneditable by removing its key listener. The hint area is
     * shown empty, and the button starts disabled until typing enables it through
     * changeDisplayMessage.
     */
    public void showResetScreen()
    {
        m_logger.d("showResetScreen");

        m_isResetDisplayed = true;

        if (m_userName != null)
        {
            m_userNameEditText.setVisibility(View.VISIBLE);
            m_userNameEditText.setText(m_userName);
            m_userNameEditText.setKeyListener(null);
        } else
        {
            m_userNameEditText.setVisibility(View.GONE);
        }

        //Customize the display of controls
        m_hintOrErrorText.setVisibility(View.VISIBLE);
        m_hintOrErrorText.setText("");

        // Make the Sign on button function become the onSubmit function
        m_logonButton.setOnClickListener(onSubmit);
        m_logonButton.setText(getString(R.string.signOn));

        setLogonButton(m_logonButton, false);
    }


    /**
     * Show the keyboard with proper focus on either of the edit text
     */
    public void showKeyboard()
    {
        // Falls back to the second field whenever the first is hidden, without checking the
        // second's visibility.
        if (m_firstEditText.getVisibility() == View.VISIBLE)
        {
            m_firstEditText.requestFocus();
            m_iMM.showSoftInput(m_firstEditText, InputMethodManager.SHOW_IMPLICIT);
        } else
        {
            m_secondEditText.requestFocus();
            m_iMM.showSoftInput(m_secondEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets the logon button to be active or disabled.
     *
     * @param view    The logon button view.
     * @param enabled Boolean that defines whether the button should be active.
     */
    public void setLogonButton(TextView view, boolean enabled)
    {

        // Enabling sets clickability and colour together, with blue for active and gray for
        // disabled.
        if (enabled)
        {
            m_logger.d("setLogonButton: enable");
            view.setClickable(true);
            view.setTextColor(getResources().getColor(R.color.blue));

        } else
        {
            m_logger.d("setLogonButton: disable");

            view.setClickable(false);
            view.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void resetFinished()
    {
        // Ends the reset screen: the password hint override stops on the next adjustDisplay, and
        // the username and hint views are hidden. The click listener is not changed here.
        m_logger.d("resetFinished");
        m_isResetDisplayed = false;
        m_userNameEditText.setVisibility(View.GONE);
        m_hintOrErrorText.setVisibility(View.GONE);

        m_logonButton.setText(getString(R.string.signOn));
    }


    /**
     * PreExecute display the animation
     */
    @Override
    public void onAsyncTaskPreExecute()
    {
        // If the layout has no spinner view, nothing changes and the button stays visible.
        View v = getView().findViewById(R.id.spinner_progress_view);
        if (v != null)
        {
            // The button is hidden while the spinner runs, so it cannot be clicked again.
            m_logonButton.setVisibility(View.GONE);

            v.setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.spinner_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) v.getBackground();
            frameAnimation.start();
        }
    }


    /**
     * Hide the animation and show the logon button again
     */
    @Override
    public void onAsyncTaskDismiss()
    {
        // Shows the button and hides the spinner view again; a missing spinner leaves the button
        // as it was.
        View v = getView().findViewById(R.id.spinner_progress_view);
        if (v != null)
        {
            m_logonButton.setVisibility(View.VISIBLE);

            v.setVisibility(View.GONE);
        }
    }
}
