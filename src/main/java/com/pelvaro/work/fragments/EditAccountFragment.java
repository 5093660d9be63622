/*
 * Shows a profile's store name, server address and user email, and lets the user replace the
 * email. One inner async task handles both loading and saving. In the background it reads the
 * profile for the id the host activity supplies, optionally sets the new email, and copies the
 * values into fragment fields. On the UI thread it then fills the text views or shows an error
 * toast, and always returns to read-only mode. Tapping the email row swaps the label for an edit
 * box with save and cancel buttons. Save runs the task with the typed address; cancel only
 * restores read-only mode.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.SettingsFragmentUICallback;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.FragmentToActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

// Fragment to edit user's email address
public class EditAccountFragment extends SettingsFragmentUICallback
{
    /**
     * Set in onAttach; the task asks it for the profile id, and the cancel button asks it to
     * remove this fragment.
     */
    private FragmentToActivityCallback preferenceHolderActivityCallback = null;

    private TextView m_storeNameField;
    private TextView m_UrlField;
    private TextView m_EmailField;
    private EditText m_EmailEditField;
    private LinearLayout m_StoreChangeControls;
    private Button m_storeChangeButton;
    private Button m_storeCancelChangeButton;

    private AndroidDatabaseHelper m_dbHelper;

    /**
     * These three are written by doInBackground and read afterwards on the UI thread; m_email also
     * seeds the edit box when editing starts.
     */
    private String m_storeName = null;
    private String m_url = null;
    private String m_email = null;

    /**
     * Returns null on success or a localized error message; the message is what onPostExecute uses
     * to choose between filling the views and toasting.
     */
    private class EditAccountLoadAsyncTask extends BaseAsyncTask<EditAccountLoadAsyncTaskParam, Void, String>
    {
        public EditAccountLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext)
        {
            super(uiActivityCallback, applicationContext);
        }

        @Override
        protected String doInBackground(EditAccountLoadAsyncTaskParam... params)
        {
            EditAccountLoadAsyncTaskParam param = params[0];
            Context appContext = getExecutionContext().getApplicationContext();
            String error = null;

            // Validation runs only on a save with a non-empty address. For example, "abc" fails
            // the check, so the profile is never read and the views keep their text. An empty
            // address skips the check and reaches setUserEmail unchanged.
            if (param.m_updateAccount && !TextUtils.isEmpty(param.m_newEmailAddress) &&
                !Utils.isEmailAddress(param.m_newEmailAddress))
            {
                error = appContext.getResources().getString(R.string.strInvalidEmailError);
            }
            else
            {
                try
                {
                    //TODO: A cleaner way is to add ProfileId to EditAccountLoadAsyncTaskParam 
                    int profileRowID = preferenceHolderActivityCallback.getProfileId();

                    // A -1 id is turned into a DeliveryServicesException so that the catch below
                    // produces its error text the same way as any other profile failure.
                    if(profileRowID == -1)
                    {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
                    }

                    ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileRowID);

                    m_storeName = profileData.getProfileStoreName();
                    m_url = profileData.getProfileServerAddress();

                    if (param.m_updateAccount)
                    {
                        // set new email address
                        profileData.setUserEmail(param.m_newEmailAddress);
                    }

                    // Read after the optional setter, so after a save it holds whatever the
                    // profile now reports as the email.
                    m_email = profileData.getUserEmail();
                }
                catch(DeliveryServicesException dse)
                {
                    // The exception goes through DeliveryServicesResult only to obtain a
                    // user-readable string for the app context.
                    DeliveryServicesResult result = new DeliveryServicesResult();
                    result.storeException(dse);
                    error = result.getErrorString(getExecutionContext().getApplicationContext());
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error)
        {
            if (error == null)
            {
                // An empty store name or URL leaves the previous text in place, but an empty email
                // clears the field so an old address is not shown.
                if (!TextUtils.isEmpty(m_storeName))
                {
                    m_storeNameField.setText(m_storeName);
                }

                if (!TextUtils.isEmpty(m_url))
                {
                    m_UrlField.setText(m_url);
                }

                if (!TextUtils.isEmpty(m_email))
                {
                    m_EmailField.setText(m_email);
                }
                else
                {
                    m_EmailField.setText("");
                }
            }
            else
            {
                // On error no field is touched, so the views keep whatever the last successful run
                // put there.
                Toast toast = Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT);
                toast.show();
            }

            // Runs on both paths, so a rejected save also leaves edit mode and hides the typed
            // text.
            onEditDisabled();
        }
    }

    /**
     * The no-argument form means load only; the one-argument form marks the run as a save of that
     * address.
     */
    private class EditAccountLoadAsyncTaskParam
    {
        public EditAccountLoadAsyncTaskParam()
        {

        }

        public EditAccountLoadAsyncTaskParam(String newEmailAddress)
        {
            m_updateAccount = true;
            m_newEmailAddress = newEmailAddress;
        }

        public boolean m_updateAccount = false;
        public String m_newEmailAddress = "";
    }

    @Override
    public void onAttach(Activity activity) // attach to Preference Holder Activity
    {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // FragmentToActivityCallback.
        preferenceHolderActivityCallback = (FragmentToActivityCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.preferences_edit_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here once the fragment's view exists; the click handlers and the
        // edit-mode methods use these fields later.
        m_storeNameField = (TextView) getView().findViewById(R.id.storeName);
        m_UrlField = (TextView) getView().findViewById(R.id.storeUrl);
        m_EmailField = (TextView) getView().findViewById(R.id.storeEmail);
        m_EmailEditField = (EditText) getView().findViewById(R.id.storeEmailEdit);
        m_StoreChangeControls = (LinearLayout) getView().findViewById(R.id.storeEditControls);
        m_storeChangeButton = (Button) getView().findViewById(R.id.storeSaveButton);
        m_storeCancelChangeButton = (Button) getView().findViewById(R.id.storeSaveCancelButton);

        // Must be assigned before the task below starts, because doInBackground reads m_dbHelper.
        m_dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());

        Button button = (Button) getView().findViewById(R.id.cancelButton);

        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    preferenceHolderActivityCallback.removeFragment();
                }
            });
        }

        LinearLayout emailLL = (LinearLayout)getView().findViewById(R.id.storeEmailLL);

        if (emailLL != null)
        {
            emailLL.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    onEditEnabled();
                }
            });
        }

        // The screen starts read-only; the edit box and its buttons appear only through
        // onEditEnabled.
        if (m_EmailEditField != null)
        {
            m_EmailEditField.setVisibility(View.GONE);
        }

        if (m_StoreChangeControls != null)
        {
            m_StoreChangeControls.setVisibility(View.GONE);
        }

        if (m_storeChangeButton != null)
        {
            m_storeChangeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The text is read at click time and sent unchecked; format validation happens
                    // in doInBackground.
                    String newEmail = m_EmailEditField.getText().toString();

                    EditAccountLoadAsyncTask task =
                            new EditAccountLoadAsyncTask(EditAccountFragment.this, getActivity().getApplicationContext());

                    task.execute(new EditAccountLoadAsyncTaskParam(newEmail));
                }
            });
        }

        if (m_storeCancelChangeButton != null)
        {
            m_storeCancelChangeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onEditDisabled();
                }
            });
        }

        // Initial load with a no-update param, so it only fills the fields and views.
        EditAccountLoadAsyncTask task =
            new EditAccountLoadAsyncTask(this, getActivity().getApplicationContext());

        task.execute(new EditAccountLoadAsyncTaskParam());
    }

    private void onEditEnabled()
    {
        // The label is hidden only while editing, so further taps on the row do nothing and do not
        // overwrite text the user is typing.
        if (m_EmailField.getVisibility() != View.GONE)
        {
            m_EmailField.setVisibility(View.GONE);
            // Seeds the box from the last loaded email, or empty if none has loaded yet.
            m_EmailEditField.setText(m_email!= null ? m_email : "");
            m_EmailEditField.setVisibility(View.VISIBLE);
            m_StoreChangeControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses onEditEnabled. It leaves the edit box text as it is, because the next onEditEnabled
     * sets that text again.
     */
    private void onEditDisabled()
    {
        m_EmailField.setVisibility(View.VISIBLE);
        m_EmailEditField.setVisibility(View.GONE);
        m_StoreChangeControls.setVisibility(View.GONE);

    }
}
