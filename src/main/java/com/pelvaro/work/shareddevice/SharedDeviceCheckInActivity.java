/*
 * Shows a check-in form with only username and password visible, checks the input locally and runs
 * SharedDeviceClient.checkInUser on a background task. onCreate must run first: it binds the
 * views, the click handler and the event handler the task reports to. The task returns an HTTP
 * status code. onPostExecute maps that code, and on 409 the stored SharedDevice status, to an
 * alert, and decides whether the screen closes. The click handler, onPreExecute and onPostExecute
 * use the m_ fields set in onCreate.
 */
package com.pelvaro.work.shareddevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

import java.net.HttpURLConnection;

import org.apache.http.HttpStatus;

/**
 * Check-in screen reusing the add-account layout, with only the username and password fields
 * shown.
 */
public class SharedDeviceCheckInActivity extends UICallbackActivity {
    public static boolean pushBackSoftKeyBoard = false;
    private static final Logger logger = Logger.getLogger(SharedDeviceCheckInActivity.class.getSimpleName());
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate. onPreExecute registers each task with it and onPostExecute calls
     * dismiss on it directly, so onPostExecute relies on onCreate having set it.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    private Button m_logonButton;
    private EditText m_passwordTextView;
    private EditText m_serverAddressTextView;
    private EditText m_userNameTextView;
    private EditText m_securityTokenTextView;
    /**
     * Application context, used for string lookups, SharedDevice reads and the task's base class.
     * The activity itself is passed wherever an alert needs a window.
     */
    private Context m_context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getVisibleActivity());
        // requestWindowFeature must come before setContentView; Android throws an
        // AndroidRuntimeException if it is requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ftuaddaccount);
        m_context = getApplicationContext();
        // These ids come from the shared add-account layout, so all five views must exist there
        // for the setVisibility calls below to work.
        m_serverAddressTextView = (EditText) findViewById(R.id.serverAddress_ftuaddaccount);
        m_userNameTextView = (EditText) findViewById(R.id.username_ftuaddaccount);
        m_passwordTextView = (EditText) findViewById(R.id.password_ftuaddaccount);
        m_securityTokenTextView = (EditText) findViewById(R.id.securityToken_ftuaddaccount);
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);
        // INVISIBLE, not GONE, so the hidden fields keep their space in the layout.
        m_serverAddressTextView.setVisibility(View.INVISIBLE);
        m_userNameTextView.setVisibility(View.VISIBLE);
        m_passwordTextView.setVisibility(View.VISIBLE);
        m_securityTokenTextView.setVisibility(View.INVISIBLE);
        m_logonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: network, then empty username, then empty password. A task
                // starts only when all three pass.
                if (Utils.isNetworkAvailable(SharedDeviceCheckInActivity.this)) {
                    // The text is read only after the network check, so an offline click never
                    // reads the fields.
                    String username = m_userNameTextView.getText().toString();
                    String password = m_passwordTextView.getText().toString();
                    // TextUtils.isEmpty only catches null or zero length. A username of three
                    // spaces passes and is sent unchanged.
                    if (TextUtils.isEmpty(username)) {
                        Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.enterUsername));
                    } else if (TextUtils.isEmpty(password)) {
                        Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.enterPassword));
                    } else {
                        SharedDeviceCheckInAsyncTaskParams params = new SharedDeviceCheckInAsyncTaskParams();
                        params.username = username;
                        params.password = password;
                        // A new task for each click, because an AsyncTask can execute only once.
                        SharedDeviceCheckInAsyncTask addAccountAsyncTask = new SharedDeviceCheckInAsyncTask(SharedDeviceCheckInActivity.this, m_context);
                        addAccountAsyncTask.execute(params);
                    }
                } else {
                    Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.noInternetConnection));
                }
            }
        });
    }

    /**
     * Takes the credentials as input, reports no progress and yields the HTTP status code as an
     * Integer. The activity is passed to the base class as the UI callback.
     */
    private class SharedDeviceCheckInAsyncTask extends BaseAsyncTask<SharedDeviceCheckInAsyncTaskParams, Void, Integer> {
        protected SharedDeviceCheckInAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext) {
            super(uiActivityCallback, applicationContext);
        }

        @Override
        protected void onPreExecute() {
            logger.d("SharedDeviceCheckInActivity : onPreExecute");
            if (m_asyncTaskEventHandler != null) {
                // Cancelling from the event handler calls cancel(true), which may interrupt the
                // background call.
                m_asyncTaskEventHandler.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                    public void onCancelled() {
                        cancel(true);
                    }
                }, true);
            }
        }

        @Override
        protected Integer doInBackground(SharedDeviceCheckInAsyncTaskParams... params) {
            // Only the first element is read; the click handler always passes exactly one params
            // object.
            SharedDeviceCheckInAsyncTaskParams param = params[0];
            // Stays -1 if checkInUser throws DeliveryServicesException, which then falls to the
            // generic failure alert.
            int sc = -1;

            try {
                // The activity is passed as the context for the request. The returned value is
                // compared below against standard HTTP status codes.
                sc = SharedDeviceClient.checkInUser(SharedDeviceCheckInActivity.this, param.username, param.password);
            } catch (DeliveryServicesException e) {
                e.printStackTrace();
            }

            // The int is autoboxed here, so the Integer that onPostExecute unboxes at the next
            // step is never null.
            return sc;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Progress is dismissed before any alert is shown.
            m_asyncTaskEventHandler.dismiss();

            int sc = result;
            String username = SharedDevice.getCheckedInUsername(m_context);
            // Only success, a 409 with no shared mode, and a 409 with pending check-in close the
            // screen. Every other alert leaves it open for another attempt.
            if (sc == HttpURLConnection.HTTP_OK) {

                // The username in the message is read from stored SharedDevice state after the
                // call, not from the text field. Closing the dialog finishes the activity.
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, String.format(m_context.getString(R.string.sharedDeviceCheckedIn), SharedDevice.getCheckedInUsername(m_context)), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                        SharedDeviceCheckInActivity.this.finish();
                    }
                });
            } else if (sc == HttpURLConnection.HTTP_BAD_REQUEST) {
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceBadRequest), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                    }
                });
            } else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceUnauthorized), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                    }
                });
            } else if (sc == HttpURLConnection.HTTP_CONFLICT) {
                // On 409 the outcome follows the shared status as stored now. Statuses not listed
                // below, such as checked in or checked out, show no alert and keep the screen
                // open.
                int sharedStatus = SharedDevice.getStatus(m_context);

                // Not shared finishes the screen at once, with no alert.
                if (sharedStatus == SharedDevice.STATUS_NOT_SHARED) {
                    SharedDeviceCheckInActivity.this.finish();
                } else if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING) {
                    // A pending check-in is reported as checked in after refreshing MDM policies.
                    TellelinHelper.refreshMDMPolicies(m_context);
                    Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, String.format(m_context.getString(R.string.sharedDeviceCheckedIn), SharedDevice.getCheckedInUsername(m_context)), new Utils.IOnDialogCanceled() {
                        public void onDialogCanceled() {
                            SharedDeviceCheckInActivity.this.finish();
                        }
                    });
                } else if (sharedStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                    // Policies are refreshed here too, but the failure alert leaves the screen
                    // open for a retry.
                    TellelinHelper.refreshMDMPolicies(m_context);
                    Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceCheckInFailed), new Utils.IOnDialogCanceled() {
                        public void onDialogCanceled() {
                        }
                    });
                } else if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_FAILED
                        || sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING
                        || sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING
                        || sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {

                    // All four statuses in this branch share one conflict message.
                    Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceConflict), new Utils.IOnDialogCanceled() {
                        public void onDialogCanceled() {
                        }
                    });
                }
            } else if (sc == HttpURLConnection.HTTP_PRECON_FAILED) {
                // 412 gets its own message.
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDevicePreconditionFailed), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                    }
                });
            } else if (sc == HttpStatus.SC_EXPECTATION_FAILED) {
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceExpectationFailed), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                    }
                });
            } else {
                // Catches every other code, including -1 from a failed call and any 5xx status,
                // with one generic message.
                Utils.displayAlertInAgent(SharedDeviceCheckInActivity.this, m_context.getString(R.string.sharedDeviceHttpResponseFailed), new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {
                    }
                });
            }
        }
    }

    /**
     * Carries the credentials to the background thread; the password is held as a String.
     */
    private class SharedDeviceCheckInAsyncTaskParams {
        /**
         * These fields are private, but Java lets the enclosing activity and its other nested
         * classes read and write them directly.
         */
        private String username;
        private String password;
    }
}
