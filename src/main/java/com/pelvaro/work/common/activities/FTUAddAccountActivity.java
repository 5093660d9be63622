/*
 * Collects the credentials needed to create an account, using server details passed as Intent
 * extras: the server URL, the server type, the typed address, the username, the password and an
 * AgAuthResult. onCreate wires up the logon button, starts a background load of a branding logo,
 * then calls the one-argument addAccount. That method fills in the form and either starts account
 * creation at once or leaves the form for the user. Both paths end in the eight-argument
 * addAccount, which runs AddAccountTask; its callbacks open the next screen, show a retry dialog,
 * or hand off to offline password creation. The client key manager arrives through the static
 * m_keyManager, which must be set before this activity is created.
 */
package com.pelvaro.work.common.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvaro.work.Constants.ServerType;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandlerWithoutProgressDialog;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

import java.io.Serializable;
import java.net.URL;

public class FTUAddAccountActivity extends UICallbackActivity
{
    private final static Logger m_logger = Logger.getLogger("FTUAddAccountActivity");

    /**
     * Static hand-off slot read once in onCreate and then cleared to null, so each instance takes
     * at most one key manager and a later instance sees null unless a caller sets it again.
     */
    public static X509CtxKeyManager m_keyManager = null;

    private AndroidDatabaseHelper m_helper;

    private EditText m_userNameTextView;
    private EditText m_passwordTextView;
    private EditText m_securityTokenTextView;

    private Button m_logonButton;
    /**
     * Written by ScreenLoadAsyncTask in the background and read in its onPostExecute; stays null
     * when no branding image is stored or the bytes cannot be decoded.
     */
    private Bitmap m_bitmap = null;

    // private members used to support progress dialog
    private AsyncTaskEventHandlerWithoutProgressDialog m_asyncTaskEventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_logger.d("onCreate");
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());

        setContentView( R.layout.ftuaddaccount );

        View view = findViewById( R.id.serverAddress_ftuaddaccount);
        // The address field is hidden because the server address always comes from the Intent
        // here.
        view.setVisibility(View.GONE);

        m_userNameTextView = ( EditText) findViewById( R.id.username_ftuaddaccount );
        m_passwordTextView = ( EditText) findViewById( R.id.password_ftuaddaccount );
        m_securityTokenTextView = ( EditText ) findViewById(R.id.securityToken_ftuaddaccount);
        m_logonButton = ( Button ) findViewById( R.id.logon_ftuaddacount );

        // The handler is given the spinner and logon button ids; every AddAccountTask callback
        // dismisses it.
        m_asyncTaskEventHandler = new AsyncTaskEventHandlerWithoutProgressDialog(this, R.id.spinner_progress_view, R.id.logon_ftuaddacount);

        // The local copy lets the click listener and the automatic path below share the same key
        // manager after the static slot is cleared.
        final X509CtxKeyManager keyManager = m_keyManager;
        m_keyManager = null;

        m_logonButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Checks run in the order username, password, token, and only the first missing
                // value is reported per click.
                if (Utils.isNetworkAvailable(FTUAddAccountActivity.this))
                {
                	final String username = m_userNameTextView.getText().toString();
                	final String password = m_passwordTextView.getText().toString();
                    final String pinOrSecurityToken = m_securityTokenTextView.getText().toString();
                   
                    if ( TextUtils.isEmpty ( username ) )
                    {
                        Utils.displayAlertInAgent(FTUAddAccountActivity.this, getString(R.string.enterUsername));
                    }
                    else if ( TextUtils.isEmpty ( password ) )
                    {
                        Utils.displayAlertInAgent(FTUAddAccountActivity.this, getString(R.string.enterPassword));
                    }			
                    else if (m_securityTokenTextView.getVisibility() == View.VISIBLE  && TextUtils.isEmpty(pinOrSecurityToken))
                    {
                        Utils.displayAlertInAgent(FTUAddAccountActivity.this, getString(R.string.enterSecurityToken));
                    }
                    else
                    {
                        // user has provided credentials; proceed to account creation
                        URL serverAddress = getServerAddress(getIntent());
                        // Server details are read again from the Intent on each click rather than
                        // kept in fields.
                        ServerType serverType = getServerType(getIntent());
                        String serverOrEmailAddress = getUserInputAddress(getIntent());
                        AgAuthResult agAuthResult = getAGAuthResult ( getIntent() );

                        addAccount(serverAddress, serverType, serverOrEmailAddress, username, password, pinOrSecurityToken, keyManager, agAuthResult);
                    }
                }
                else // no network
                {
                    Utils.displayAlertInAgent(FTUAddAccountActivity.this, getString(R.string.noInternetConnection));
                }
            }
        });

        // The activity is passed as the UI callback; the logo appears only if the task finds and
        // decodes an image.
        new ScreenLoadAsyncTask( this /* UICallback */, FTUAddAccountActivity.this.getApplicationContext() ).execute();


        // Runs after the listener is attached, so the form already works if this path decides user
        // input is needed.
        addAccount(keyManager);
    }

    private void addAccount(X509CtxKeyManager keyManager)
    {
        // Stays false unless the server type needs a token or no password was supplied; it decides
        // between automatic creation and prompting.
        boolean bUserInputRequired = false;
        final Intent intent = getIntent();

        URL serverAddress = getServerAddress(intent);
        ServerType serverType = getServerType(intent);
        String serverOrEmailAddress = getUserInputAddress(intent);
        AgAuthResult agAuthResult = getAGAuthResult ( intent );
        
        String username = getUserInputUsername(intent);
        
        m_logger.i("addAccount() called with serverType " + serverType);

        // got username from previous page
        if(!TextUtils.isEmpty(username))
        {
            m_logger.i("Received user name from intent");
            m_userNameTextView.setText(username);
        }

        // got username from AG NSC_Name cookie, this username is not editable
        if(TextUtils.isEmpty(m_userNameTextView.getText().toString()))
        {
            if (serverType == ServerType.ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE)
            {
                username = agAuthResult.get_NSC_NAME_CookieValue( );
                if(!TextUtils.isEmpty(username))
                {
                    m_logger.i("Received user name from NSC_NAME cookie");
                    m_userNameTextView.setText(username);
                    m_userNameTextView.setEnabled(false);
                }
            }
        }

        // got password  from previous page
        String password = null;
        // A password from the Intent is used only when some username is present in the field.
        if(!TextUtils.isEmpty(m_userNameTextView.getText().toString()))
        {
            password = getUserInputPassword(intent);
            if(!TextUtils.isEmpty(password))
            {
                m_logger.i("Received password from Intent");
                m_passwordTextView.setText(password);
            }
        }

        // A missing address, or the UNKNOWN type that getServerType returns when the extra is
        // absent, closes the activity.
        if((serverAddress != null) && (serverType != ServerType.UNKNOWN))
        {
            if(serverType == ServerType.ACCESS_GATEWAY_EE_PASSWORD_SECURITYTOKEN_WITH_ACCOUNT_SERVICE
                    || serverType == ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN)
            {
                m_securityTokenTextView.setVisibility(View.VISIBLE);
            }            
                      
            // Cert-only servers continue without user input even when no password exists. For
            // other types, a visible token field or an empty password means the form waits; for
            // example, a password-and-token server with both username and password in the Intent
            // still prompts for the token.
            if(serverType == ServerType.ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE)
            {
                bUserInputRequired = false;
            }
            else if (m_securityTokenTextView.getVisibility() == View.VISIBLE || TextUtils.isEmpty(password))
            {
                bUserInputRequired = true;
            }

            if(!bUserInputRequired) //do not need more information from user to continue
            {
                m_logger.i("Proceeding to account creation without user intervention.");
                // The token is passed as null because this branch is reached only when the token
                // field is hidden.
                addAccount(serverAddress, serverType, serverOrEmailAddress, username, password, null, keyManager, agAuthResult);
            }
            else
            {
                m_logger.i("Cannot continue without user intervention. Prompting for credentials.");
            }
        }
        else
        {
            // invalid input
            m_logger.e( "Invalid input to AddAccount activity.");
            finish();
        }
    }

    private void addAccount(URL serverAddress, ServerType serverType, String serverOrEmailAddress, String username, String password, String pinOrSecurityToken, X509CtxKeyManager keyManager, AgAuthResult agAuthResult)
    {
        /**
         * Every account can be added using the information provided by the API: AddAccount.
         * Address of the server, Type of the Server, Username, Password, PIN of SecurityToken,
         * if pre-obtained then AuthToken and X509KeyManager containing Client Cert.
         */
        String domain = "";

        if (username != null && username.contains("\\"))
        {
            String[] splitTokens = username.split("\\\\");
            if (splitTokens != null && splitTokens.length == 2)
            {
                domain = splitTokens[0];
                username = splitTokens[1];
            }
        }

        final AccountInputData data = new AccountInputData(serverAddress, serverOrEmailAddress, serverType, username, password, domain, pinOrSecurityToken, agAuthResult, keyManager);

        final AddAccountTask performingAddAccountTask = new AddAccountTask(this,
                getApplicationContext(),
                m_asyncTaskEventHandler,
                new AddAccountTask.AddAccountTaskCallback()
                {
                        @Override
                        public void onAccountCreationSucceeded(Intent intent)
                        {
                            m_logger.d("account creation succeeded");
                            // The handler is dismissed before the next screen starts, and this
                            // activity then finishes.
                            m_asyncTaskEventHandler.dismiss();
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onAccountCreationFailed(Result result)
                        {
                            m_logger.d("account creation failed");

                            // Only the failure path returns the shared activity lock here.
                            TellelinHelper.returnSharedActivityLock();
                            m_asyncTaskEventHandler.dismiss();
                            // Skips the dialog when the activity is already closing.
                            if (!isFinishing())
                            {
                                String errorString = result.getErrorString(FTUAddAccountActivity.this);
                                // Before the retry dialog, the password and token fields are
                                // switched to password input.
                                DisableTextSuggestion();
                                Utils.showReportDialogWithRetry(FTUAddAccountActivity.this,
                                        FTUAddAccountActivity.this,
                                        errorString,
                                        -1,
                                        new Utils.IOnDialogCanceled()
                                        {
                                            // Cancelling the dialog does nothing further, so the
                                            // filled form stays for another attempt.
                                            @Override
                                            public void onDialogCanceled()
                                            {
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onAccountCreationOfflinePasswordRequired(PreAccountCreationData preAccountCreationData)
                        {
                            m_asyncTaskEventHandler.dismiss();
                            if (!isFinishing())
                            {
                                // The pre-creation data goes to the offline password screen, which
                                // continues the account setup.
                                OfflinePasswordCreationActivity.startActivity(FTUAddAccountActivity.this, preAccountCreationData);
                                finish();
                            }
                        }

                        @Override
                        public void onAccountCreationCancelled()
                        {
                            // Cancellation only dismisses the handler; the activity stays open
                            // with its form.
                            m_asyncTaskEventHandler.dismiss();
                        }
                    }

        );

        performingAddAccountTask.execute(new AddAccountTaskParams(this, data));
    }

    //Invoked when account creation fails
    //Disable text suggestion, auto completion for Password/Pin field
    private void DisableTextSuggestion()
    {
        //set password field to password type
        m_passwordTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The password input variation, combined with the transformation method, masks the text
        // and turns off keyboard suggestions.
        m_passwordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        //set pin field to password type
        m_securityTokenTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        m_securityTokenTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private static URL getServerAddress(Intent intent)
    {
        URL serverAddress = null;
        // Returns null when the extra is absent; an extra of another type makes the cast throw
        // ClassCastException.
        Serializable serverAddressObject = intent.getSerializableExtra("serverAddressIntentKey");
        if(serverAddressObject != null)
        {
            serverAddress =  (URL) serverAddressObject;
        }
        return serverAddress;
    }

    private static String getUserInputAddress(Intent intent)
    {
        return intent.getStringExtra("userInputEmailOrServerAddressIntentKey");
    }
    private static String getUserInputUsername(Intent intent)
    {
        return intent.getStringExtra("userInputUsernameIntentKey");
    }
    private static String getUserInputPassword(Intent intent)
    {
        return intent.getStringExtra("userInputPasswordIntentKey");
    }

    private static ServerType getServerType(Intent intent)
    {
        // Defaults to UNKNOWN, which the one-argument addAccount treats as invalid input.
        ServerType serverType = ServerType.UNKNOWN;

        Serializable serverTypeObject = intent.getSerializableExtra("serverTypeIntentKey");
        if(serverTypeObject != null)
        {
            serverType =  (ServerType) serverTypeObject;
        }
        return serverType;
    }

    private static AgAuthResult getAGAuthResult( Intent intent )
    {
        // Returns null when the extra is absent, and callers here do not check for it.
        return (AgAuthResult)intent.getSerializableExtra("agAuthResultKey");
    }

    private class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, Void>
    {
        protected ScreenLoadAsyncTask( final IUIActivityCallback uiActivityCallback, Context applicationContext)
        {
            super(uiActivityCallback, applicationContext);
        }

        @Override
        protected Void doInBackground(final Void... unused)
        {
            // Skips loading when a bitmap is already held.
            if (m_bitmap == null)
            {
            	byte[] imgData = BrandingResourceHelper.getBrandingImage(m_helper, BrandingResourceHelper.ImageType.LogonHighRes, -1);
                if (imgData != null)
                {
                    // decodeByteArray returns null for undecodable bytes, which leaves the default
                    // title shown.
                    m_bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused)
        {
            // Runs on the UI thread; when a logo exists, it replaces the title image with the
            // brand image.
            if (m_bitmap != null)
            {
                ImageView title = (ImageView)findViewById(R.id.title);
                title.setVisibility(View.GONE);

                ImageView top = ( ImageView )findViewById( R.id.brand );
                top.setImageBitmap(m_bitmap);
                top.setVisibility(View.VISIBLE);
            }
        }
    }
}
