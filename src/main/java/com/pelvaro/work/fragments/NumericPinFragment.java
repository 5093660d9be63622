/*
 * Shows a row of pin boxes for a numeric PIN of a set length and collects the digits through a
 * hidden EditText rather than through the boxes themselves. Each change to the hidden text marks
 * that many boxes as pressed, and once the text reaches the pin length it is passed to the host
 * activity, which must implement INumericPinFragmentCallbacks. The factory methods store the pin
 * count, title, hint, error text or disabled flag in the arguments Bundle, and onCreateView reads
 * them back to build the screen. Error dialogs and the reset() method clear both the boxes and the
 * hidden text so the two stay in step.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.activities.Constants;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

/**
 * numeric pin fragment for a given numer of pins.
 */
public class NumericPinFragment extends AuthFragment {

    /**
     * Fetched in onCreateView and used by onResume and the touch and focus listeners to raise the
     * soft keyboard for the hidden field.
     */
    private InputMethodManager m_imm;
    /**
     * Holds the digits typed so far, and its length decides how many boxes look filled.
     */
    private EditText m_hiddenEditText = null;
    /**
     * Set from the host activity in onActivityCreated, so text-change and click callbacks only
     * reach it after that step.
     */
    private INumericPinFragmentCallbacks m_numericFragmentCallback;
    private LinearLayout m_pinHolder;
    private TextView m_resetPin, m_hintOrErrorText;

    private static final String NUMBER_OF_PINS = "numberOfPins";
    private static final String HINT_TEXT = "hintText";
    private static final String TITLE = "title";
    private static final String DISABLE_SCREEN = "showDisabled";
    private static final String ERROR_STRING = "error";
    private static final String RESET_STRING = "reset";
    /**
     * Callback to be implemented by a registered listener to get callbacks.
     */
    public interface INumericPinFragmentCallbacks {
        /**
         * Called when numeric pin is entered on a fragment.
         * 
         * @param pin
         *            the numeric pin in character sequence
         */
        void onNumericPinEntered(String pin);

        /**
         * Called when user clicks on forgot pin.
         */
        void onForgotWorxPinClicked();

    }

    public NumericPinFragment() {

    }

    /**
     * A static function that makes this fragment. To display hint.
     * 
     */
    public static NumericPinFragment newInstance(int noOfPins, int titleStringId, int hintTextStringId) {
        // Builds the plain instance first and then adds the hint id to the same arguments Bundle.
        NumericPinFragment myFragment = newInstance(noOfPins, titleStringId);
        myFragment.getArguments().putInt(HINT_TEXT, hintTextStringId);
        return myFragment;
    }

    public static NumericPinFragment newInstance(int noOfPins, int titleStringId) {
        NumericPinFragment myFragment = new NumericPinFragment();
        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, noOfPins); // number of pins
        args.putInt(TITLE, titleStringId);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * A static function that makes this fragment. to display error message
     * 
     */
    public static Fragment newInstance(int noOfPins, int titleStringId, String error, String reset,
            boolean reachEnd) {
        // Stores an error and a reset label, and onCreateView shows them through showError when
        // the ERROR_STRING key is present.
        NumericPinFragment myFragment = new NumericPinFragment();
        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, noOfPins); // number of pins
        args.putInt(TITLE, titleStringId);
        args.putString(ERROR_STRING, error);
        args.putString(RESET_STRING, reset);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * A static function that makes this fragment. used for Blocked fragment.
     * 
     */
    public static Fragment newInstance(int noOfPins, int titleStringId, boolean showDisabled) {
        // Stores the disabled flag, which makes onCreateView call setPins(false).
        NumericPinFragment myFragment = new NumericPinFragment();
        Bundle args = new Bundle();
        args.putInt(NUMBER_OF_PINS, noOfPins); // number of pins
        args.putInt(TITLE, titleStringId);
        args.putBoolean(DISABLE_SCREEN, showDisabled);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root takes no layout params from the container.
        View contentView = inflater.inflate(R.layout.numeric_pin, null);
        m_imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        CustomTextView titleView = (CustomTextView) contentView.findViewById(R.id.fragmentTitle);
        titleView.setText(getArguments().getInt(TITLE));
        m_hintOrErrorText = (TextView) contentView.findViewById(R.id.hintOrErrorText);
        m_resetPin = (TextView) contentView.findViewById(R.id.resetPin);
        m_resetPin.setOnClickListener(onReset);
        m_pinHolder = (LinearLayout) contentView.findViewById(R.id.pin_holder);
        final int pinCount = getArguments().getInt(NUMBER_OF_PINS);
        // Inflates or removes box views until the holder has exactly the requested number.
        setPinCount(m_pinHolder, pinCount);
        m_hiddenEditText = (EditText) contentView.findViewById(R.id.hiddenEditText);
        // Allows one character more than the pin length so that an extra digit reaches
        // setFilledPins, which shows the max-length dialog; for 4 pins the filter allows 5, and a
        // fifth digit gives length 5 > 4.
        LengthFilter lengthFilter = new LengthFilter(getArguments().getInt(NUMBER_OF_PINS) + 1);
        m_hiddenEditText.setFilters(new InputFilter[] { lengthFilter });
        m_hiddenEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // highlight boxes
                setFilledPins(m_pinHolder, s.length());
                // Fires as soon as the last digit is typed, so the user need not press enter for a
                // full pin.
                if (s.length() == pinCount) {
                    m_numericFragmentCallback.onNumericPinEntered(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_hiddenEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts next, done or a hardware enter key-down as a submit.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A short entry opens a dialog whose cancel callback clears the pin; a
                    // full-length entry is sent to the callback again.
                    if (v.getText().toString().length() < pinCount) {
                        showErrorDialog(R.string.strOfflinePasswordCannotbeEmpty);
                    }
                    else {
                        // user presses on enter or next or done
                        m_numericFragmentCallback.onNumericPinEntered(v.getText().toString());
                    }
                    // Marks the action as consumed so the editor does not carry out its default
                    // handling.
                    handled = true;
                }
                return handled;
            }
        });

        /*
         * on tapping screen, make pin fragment to ask for keyboard.
         */
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release of a touch raises the keyboard, and returning true consumes
                // every touch on the root view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                return true;
            }
        });

        // Raises the keyboard whenever the box row gains or loses focus.
        m_pinHolder.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        if (m_hintOrErrorText != null) {
            // The hint shows only when one was passed and it is not Constants.INVALID_STRING_ID.
            if (!getArguments().containsKey(HINT_TEXT) || getArguments().getInt(HINT_TEXT) == Constants.INVALID_STRING_ID) {
                m_hintOrErrorText.setVisibility(View.GONE);
            }

            else {
                m_hintOrErrorText.setVisibility(View.VISIBLE);
                m_hintOrErrorText.setText(getArguments().getInt(HINT_TEXT));
            }
        }
        if (getArguments().containsKey(ERROR_STRING)) {
            showError(getArguments().getString(ERROR_STRING), getArguments().getString(RESET_STRING));
        }
        // getBoolean returns false when the key is absent, so only the blocked-screen factory
        // disables the pins.
        if (getArguments().getBoolean(DISABLE_SCREEN)) {
            setPins(false);
        }
        return contentView;
    }

    /**
     * Formats the message with the given parameters and shows it, and clearing the pin on cancel
     * drops the input that caused the error.
     */
    private void showErrorDialog(final int stringResourceId, final Object[] formatParameters) {
        Resources resource = getActivity().getResources();
        String errorString = resource.getString(stringResourceId, formatParameters);
        Utils.displayAlertInAgent(getActivity(), errorString, new Utils.IOnDialogCanceled() {

            @Override
            public void onDialogCanceled() {
                reset();

            }
        });
    }

    /**
     * Helper method.
     * 
     * @param stringResourceId
     */
    private void showErrorDialog(int stringResourceId) {
        showErrorDialog(stringResourceId, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement
        // INumericPinFragmentCallbacks.
        m_numericFragmentCallback = (INumericPinFragmentCallbacks) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_imm.showSoftInput(m_hiddenEditText, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * resets the pin fragment. To be called from outer class to reset the pins.
     */
    public void reset() {
        // Unpresses the boxes first, and the setText below then runs onTextChanged with length 0,
        // which also unpresses them.
        resetPins(m_pinHolder);
        m_hiddenEditText.setText("");
    }

    /**
     * sets the pin count, dynamically.
     * 
     * @param parent
     *            parent layout, which is parent of all pin boxes.
     * @param pinCount
     *            number of pins
     */
    private void setPinCount(LinearLayout parent, int pinCount) {
        // Each new box gets a 15dp side margin turned into pixels for the screen density, for
        // example 30px at density 2.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity()
                .getApplicationContext().getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, 0, margin, 0);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int currentPinCount = parent.getChildCount();
        // Adds boxes when there are too few and removes the surplus when there are too many,
        // leaving the holder unchanged when the counts match.
        if (currentPinCount < pinCount) {
            // add new view
            for (int i = 0; i < pinCount - currentPinCount; i++) {
                View view = inflater.inflate(R.layout.pin, null);
                parent.addView(view, layoutParams);
            }
        }
        else if (currentPinCount > pinCount) {
            for (int i = 0; i < currentPinCount - pinCount; i++) {
                // Each removal takes the view at index pinCount - 1.
                parent.removeViewAt(pinCount - 1);
            }
        }
    }

    /**
     * marks the first pins as filled and the rest as empty.
     * 
     * @param parent
     *            ViewGroup parent
     * @param count
     *            - number of pins to be marked as filled.
     */
    public void setFilledPins(LinearLayout parent, int count) {
        // With 4 boxes and count 2, boxes 0 and 1 are pressed and boxes 2 and 3 are not.
        int pinCount = parent.getChildCount();

        // A count above the number of boxes leaves the boxes as they were and reports the maximum
        // length instead.
        if (count <= pinCount) {

            for (int i = 0; i < count; i++) {
                parent.getChildAt(i).setPressed(true);
            }

            for (int i = count; i < pinCount; i++) {
                parent.getChildAt(i).setPressed(false);
            }
        }

        else {
            // if user enters more passcode
            showErrorDialog(R.string.strOfflinePasswordMaxlength, new Object[] { pinCount });
        }

    }

    /**
     * called to reset state.
     */
    public void resetPins(LinearLayout parent) {

        int pinCount = parent.getChildCount();

        for (int i = 0; i < pinCount; i++) {
            parent.getChildAt(i).setPressed(false);
        }
    }

    /**
     * enables or disables all pin boxes and the hidden input, clearing the entered pin.
     * 
     * @param isShowDisabled
     *            true if pins re enabled. false if pins are to be disabled.
     */
    public void setPins(final boolean isShowDisabled) {

        // A true argument sets every box pressed and enabled, and false sets every box unpressed
        // and disabled; the hidden text is cleared in both cases.
        int pinCount = m_pinHolder.getChildCount();

        for (int i = 0; i < pinCount; i++) {
            m_pinHolder.getChildAt(i).setPressed(isShowDisabled);
            m_pinHolder.getChildAt(i).setEnabled(isShowDisabled);
        }
        m_hiddenEditText.setText("");
        m_hiddenEditText.setEnabled(isShowDisabled);
        // Only enabling hides the hint or error text and the reset label, so a disabled screen
        // keeps any error shown.
        if (isShowDisabled) {
            // reset error string when pins are enabled.
            m_hintOrErrorText.setText("");
            m_hintOrErrorText.setVisibility(View.GONE);
            m_resetPin.setText("");
            m_resetPin.setVisibility(View.GONE);
        }
    }

    private OnClickListener onReset = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The reset label has no action of its own and hands the click to the host activity.
            m_numericFragmentCallback.onForgotWorxPinClicked();
        }

    };

    public void onAysncTaskPreExecute() {
    }

    @Override
    public void onAsyncTaskPreExecute() {
    }

    @Override
    public void onAsyncTaskDismiss() {
    }

    @Override
    public void resetFinished() {
    }

    /**
     * Clears any entered pin, then shows the error and the reset label and keeps the keyboard
     * visible.
     */
    public void showError(String error, String reset) {
        reset();
        m_hintOrErrorText.setVisibility(View.VISIBLE);
        m_hintOrErrorText.setText(error);
        m_resetPin.setVisibility(View.VISIBLE);
        m_resetPin.setText(reset);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        m_resetPin.setOnClickListener(onReset);
        // A null reset label leaves an empty view that does not accept clicks.
        if (reset == null) {
            m_resetPin.setClickable(false);
        }
    }

}
