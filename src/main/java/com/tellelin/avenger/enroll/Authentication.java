/*
 * Runs the enrollment sign-in screen. onCreate reads the launching intent's extras and picks one
 * of several form builders, or, for an accepted enrollment, starts the kernel service and the
 * store launcher instead. Server defaults are fetched on a worker thread, by checkDefaut or from
 * an invitation URL, and the results are posted back to the UI thread. Each builder inflates the
 * same layout and installs a logon listener that calls EnrollClient.enroll. The host, port,
 * instance and ssl fields are shared state: the saved "FileConn" preferences and
 * hostInstanceSeparator overwrite them, and the click handlers read them.
 */
package com.tellelin.avenger.enroll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.work.Result;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.ServletDef;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;

import java.net.URLDecoder;
import java.util.Map;

public class Authentication extends UICallbackActivity {

    /**
     * Dialog id handled by onCreateDialog; the click handlers pass it to showDialog when the user
     * name is empty.
     */
    private static final int DIALOG_USERNAME = 2;

    /**
     * Second dialog id handled by onCreateDialog; it must differ from DIALOG_USERNAME so that each
     * id builds its own dialog.
     */
    private static final int ERROR_STRONG_ID = 1;
    
    /**
     * Extra that, when true, sends onCreate straight to enrollAccept and builds no form.
     */
    public final static String KEY_AUTHENTICATION_INTENT_CONDITION_ACCEPT = "conditionAccept";

    /**
     * Extra holding a string resource id; when present, the form builders show it in a report
     * dialog, falling back to R.string.autentFailure.
     */
    final static String KEY_AUTHENTICATION_INTENT_FAILURE = "connectionFailure";

    /**
     * Extra set by checkDefaut on the relaunch intent, so that the new instance builds its form
     * from the fetched defaults.
     */
    public final static String KEY_AUTHENTICATION_INTENT_GUI_MANAGER = "guiManager";

    // intent Extras
    private final static String KEY_AUTHENTICATION_INTENT_SERVER_INPUT = "serverInput";

    /**
     * Extra carrying the raw server defaults response that checkDefaut fetched, for
     * parseEnrollModesAndSharedWorkProperties.
     */
    final static String KEY_AUTHENTICATION_INTENT_XML_DEFAUT = "xmlDefaut";

    public static boolean pushBackSoftKeyBoard = false;

    private Button m_logonButton;

    private EditText m_passwordTextView;

    // ui elements
    private EditText m_securityTokenTextView;

    private EditText m_serverAddressTextView;

    private EditText m_userNameTextView;

    /**
     * Set by showProgressDialog on the UI thread and dismissed from the worker thread in
     * checkDefaut and from onDestroy.
     */
    private ProgressDialog progressDialog;

    // mdm member
    private String host = "";

    /**
     * Path segment of the server address; "zdm" is the same default used whenever "path" is
     * missing from the preferences.
     */
    private String instance = "zdm";

    /**
     * Overwritten by hostInstanceSeparator and, in the discovery-failed form with discovery
     * disabled, by the saved "port" preference.
     */
    private int port = 443;

    /**
     * Read by the click handlers as the enroll ssl argument; authentificationEnrollDefault and the
     * disabled discovery-failed form reload it from "usePortSSL".
     */
    private boolean ssl = true;

    /**
     * Filled from the PIN field just before enroll in the discovery-failed form.
     */
    private String strongId = "";

    /**
     * Assigned only in authentificationEnrollHost.
     */
    private String upn = "";

    /**
     * Private "FileConn" preferences, opened in onCreate before any builder runs; keys used here
     * are ip, port, path, usePortSSL, user and noStrongId.
     */
    private SharedPreferences settings = null;

    /**
     * Editor created once in onCreate; only the host form writes through it.
     */
    private SharedPreferences.Editor editor = null;

    Logger logger = Logger.getLogger("Authentication");

    private Button enrollButton = null;

    // dialog callback
    private Utils.IOnDialogCanceled cancelDialog = new Utils.IOnDialogCanceled() {

        // Used as the cancel action for the alerts in checkDefaut, so closing a trust or
        // certificate error leaves this screen for FTUActivity.
        public void onDialogCanceled() {
            Intent intent = new Intent(Authentication.this, FTUActivity.class);
            // FTUActivity starts in a fresh task, so Back cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Authentication.this.finish();

        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any builder calls setContentView, or the
        // window request fails.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The preferences and editor are opened before the dispatch below, because every branch
        // that builds a form reads them.
        settings = getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        editor = settings.edit();

        // Extras are tested in a fixed order and only the first match runs. For example, an intent
        // with both "mam" and "disableDiscovery" set to true opens the post-MAM form.
        if (getIntent().getBooleanExtra(KEY_AUTHENTICATION_INTENT_CONDITION_ACCEPT, false)) {
            enrollAccept();
        }
        else if(getIntent().hasExtra("invitation")) {
            authentificationEnrollInvitation(getIntent().getStringExtra("invitation"));
        }
        else if (getIntent().getBooleanExtra("mam", false)) {
            authentificationEnrollPostMAMFTU();
        } 
        else if (getIntent().getBooleanExtra("disableDiscovery", false)) {
            // Without a "user" extra, the user name comes from KernelService.userService.
            // serverInput is false here because no address was typed.
            if (!getIntent().hasExtra("user")) {             
                checkDefaut(KernelService.userService, false);
            }
            else {
                checkDefaut(getIntent().getStringExtra("user"), false);
            }
        }
        else if (getIntent().getBooleanExtra(KEY_AUTHENTICATION_INTENT_GUI_MANAGER, false)) {
            // A missing "port" extra becomes "0", because getIntExtra defaults to 0. checkDefaut
            // always puts the saved port, so its relaunch never hits this.
            authentificationEnrollDefault(this, getIntent().getStringExtra(KEY_AUTHENTICATION_INTENT_XML_DEFAUT), getIntent().getStringExtra("ip"), String.valueOf(getIntent()
                    .getIntExtra("port", 0)), getIntent().getStringExtra("path"), getIntent().getStringExtra("user"));                  
        }
        else {
            authentificationEnrollHost(getIntent().getStringExtra("user"));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving its window; a null or detached
        // dialog is absorbed by dismissProgressDialog.
        Authentication.this.dismissProgressDialog(progressDialog);
        super.onDestroy();
    }

    /**
     * 
     * @param user
     *            default user
     */
    private void authentificationEnrollHost(String user) {
        // Builds a form with only the server address and user name, prefilled from the saved
        // preferences and the "user" extra.
        logger.d("authentificationEnrollHost");
        setContentView(R.layout.ftuaddaccount);
        logger.d("autenticationEnrollGuiManager");
        m_serverAddressTextView = (EditText) findViewById(R.id.serverAddress_ftuaddaccount);
        m_userNameTextView = (EditText) findViewById(R.id.username_ftuaddaccount);
        m_passwordTextView = (EditText) findViewById(R.id.password_ftuaddaccount);
        m_securityTokenTextView = (EditText) findViewById(R.id.securityToken_ftuaddaccount);
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);

        // The prefill is rebuilt from saved parts. For example, ip "mdm", port 8443 and path "zdm"
        // give "mdm:8443/zdm". With no saved ip the field stays empty, even if a port or path is
        // stored.
        String hostDisplayEditText = settings.getString("ip", "");
        String portDisplayEditText = String.valueOf(settings.getInt("port", 443));
        String instanceDisplayEditText = settings.getString("path", "zdm");

        String hostComplet;
        if (TextUtils.isEmpty(hostDisplayEditText)) {
            hostComplet = "";
        }
        else {
            hostComplet = hostDisplayEditText + ":" + portDisplayEditText + "/" + instanceDisplayEditText;
        }
        m_serverAddressTextView.setText(hostComplet);

        // This parameter is only the default user; the typed user name is passed to checkDefaut.
        upn = user;

        String userText = getIntent().getStringExtra("user");
        if (userText != null) {
            m_userNameTextView.setText(userText);
        }
        // Password and token are hidden here because this step only locates the server;
        // credentials are asked for on the form that checkDefaut leads to.
        m_securityTokenTextView.setVisibility(View.INVISIBLE);
        m_passwordTextView.setVisibility(View.INVISIBLE);
        m_passwordTextView.setFocusable(false);

        m_logonButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both fields must be non-empty, otherwise the click does nothing and shows no
                // message.
                if (Utils.isNetworkAvailable(Authentication.this)) {
                    if (!TextUtils.isEmpty(m_userNameTextView.getText().toString())
                            && !TextUtils.isEmpty(m_serverAddressTextView.getText().toString())) {
                        hostInstanceSeparator(m_serverAddressTextView.getText().toString());
                        editor.putString("ip", host);
                        // ip, path and port all take the parsed address.
                        editor.putString("path", instance);
                        editor.putInt("port", port);
                        // commit writes synchronously, so the worker thread in checkDefaut, which
                        // reads the address only from the preferences, sees the values just typed.
                        editor.commit();
                        checkDefaut(m_userNameTextView.getText().toString(), true);
                    }
                }
                else {
                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.noInternetConnection));
                }

            }
        });
    }

    /**
     * 
     * @param user
     *            username by default
     */
    private void autenticationEnrollGuiManager(String user, String token, String host, String port, String path, int pinDisplay, int userDisplay, int passDisplay) {
        // Builds the credential form from three display flags (1 shows a field, 0 hides it) and a
        // token. The click handler maps the flags onto the arguments of EnrollClient.enroll.
        setContentView(R.layout.ftuaddaccount);
        logger.d("autenticationEnrollGuiManager");
        m_serverAddressTextView = (EditText) findViewById(R.id.serverAddress_ftuaddaccount);
        m_userNameTextView = (EditText) findViewById(R.id.username_ftuaddaccount);
        m_passwordTextView = (EditText) findViewById(R.id.password_ftuaddaccount);
        m_securityTokenTextView = (EditText) findViewById(R.id.securityToken_ftuaddaccount);
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);

        // A non-empty token locks the user name field, so the name from the invitation or caller
        // cannot be edited.
        if ((token != null) && !token.equals("")) {
            if (passDisplay == 1) {
                // have to enter the password
                m_passwordTextView.requestFocus();
            }
            m_userNameTextView.setEnabled(false);
        }
        else
            m_userNameTextView.setEnabled(true);

        m_userNameTextView.setText(user);

        m_serverAddressTextView.setText(host);

        // display security token if required by server
        if (pinDisplay == 0) {
            m_securityTokenTextView.setVisibility(View.INVISIBLE);
        }
        else {
            m_securityTokenTextView.setHint(R.string.pin);
            m_securityTokenTextView.setVisibility(View.VISIBLE);
            // The PIN takes focus only when there is no password to type and the user name is
            // locked.
            if ((passDisplay == 0) && !m_userNameTextView.isEnabled())
                m_securityTokenTextView.requestFocus();
        }

        if (userDisplay == 0)
            m_userNameTextView.setVisibility(View.INVISIBLE);

        if (passDisplay == 0) {
            m_passwordTextView.setVisibility(View.INVISIBLE);
            m_passwordTextView.setFocusable(false);
        }

        // The server is already known in this flow, so its field is always hidden, whatever the
        // flags say.
        m_serverAddressTextView.setVisibility(View.INVISIBLE);

        // In case authentication is failed
        if (getIntent().hasExtra(KEY_AUTHENTICATION_INTENT_FAILURE)) {
            // The failure message is an int resource id, not text, and is resolved with getString
            // inside the dialog runnable.
            final int msg = getIntent().getIntExtra(KEY_AUTHENTICATION_INTENT_FAILURE, R.string.autentFailure);

            runOnUiThread(new Runnable() {

                public void run() {
                    Utils.showReportDialogWithOk(Authentication.this, Authentication.this, getString(msg), -1, null);
                }
            });
        }

        m_logonButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (Utils.isNetworkAvailable(Authentication.this)) {
                    // Each flag picks a source: a shown field sends its typed text, a hidden user
                    // name sends the user parameter, and a hidden password or PIN sends "". For
                    // example, pin 1, user 0, pass 1 sends the parameter user plus the typed
                    // password and PIN. Only the pin 0, user 1, pass 1 case passes true as the
                    // tenth argument. The final else handles all three set, and any other flag
                    // values.
                    if (userDisplay == 1 && TextUtils.isEmpty(m_userNameTextView.getText().toString())) {
                        showDialog(DIALOG_USERNAME);
                    }
                    else if (pinDisplay == 0 && userDisplay == 0 && passDisplay == 0)
                        EnrollClient.enroll(Authentication.this, user, host, Integer.parseInt(port), ssl, path, "", "", token, false, false);
                    else if (pinDisplay == 0 && userDisplay == 0 && passDisplay == 1)
                        EnrollClient.enroll(Authentication.this, user, host, Integer.parseInt(port), ssl, path, m_passwordTextView.getText().toString(), "", token, false, false);
                    else if (pinDisplay == 0 && userDisplay == 1 && passDisplay == 0)
                        EnrollClient.enroll(Authentication.this, m_userNameTextView.getText().toString(), host, Integer.parseInt(port), ssl, path, "", "", token, false, false);
                    else if (pinDisplay == 1 && userDisplay == 0 && passDisplay == 0)
                        EnrollClient.enroll(Authentication.this, user, host, Integer.parseInt(port), ssl, path, "", m_securityTokenTextView.getText().toString(), token, false, false);
                    else if (pinDisplay == 1 && userDisplay == 1 && passDisplay == 0)
                        EnrollClient.enroll(Authentication.this, m_userNameTextView.getText().toString(), host, Integer.parseInt(port), ssl, path, "", m_securityTokenTextView.getText().toString(), token, false,
                                false);
                    else if (pinDisplay == 1 && userDisplay == 0 && passDisplay == 1)
                        EnrollClient.enroll(Authentication.this, user, host, Integer.parseInt(port), ssl, path, m_passwordTextView.getText().toString(), m_securityTokenTextView.getText().toString(),
                                token, false, false);
                    else if (pinDisplay == 0 && userDisplay == 1 && passDisplay == 1)
                        EnrollClient.enroll(Authentication.this, m_userNameTextView.getText().toString(), host, Integer.parseInt(port), ssl, path, m_passwordTextView.getText().toString(), "", token, true,
                                false);
                    else
                        EnrollClient.enroll(Authentication.this, m_userNameTextView.getText().toString(), host, Integer.parseInt(port), ssl, path, m_passwordTextView.getText().toString(),
                                m_securityTokenTextView.getText().toString(), token, false, false);
                }
                else {
                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.noInternetConnection));
                }
            }
        });
    }

    /**
     * Turns a server defaults response into a form. An empty parse result leads to the manual
     * discovery-failed form; otherwise the PIN, user name and password mode flags are passed to
     * autenticationEnrollGuiManager as 1 or 0.
     */
    private void authentificationEnrollDefault(Context ctx, String xmlDefault, String host, String port, String path, String user) {
        Map<String, Boolean> result = EnrollUtil.parseEnrollModesAndSharedWorkProperties(ctx, xmlDefault);
        // ssl is reloaded from preferences, because the click handler of the form built below
        // reads the field, not a parameter.
        ssl = settings.getBoolean("usePortSSL", true);
        
        if ( result.size() == 0 )
            authentificationEnrollDiscoveryFailed(user, getIntent().getBooleanExtra("disableDiscovery", false));
        else
        {
        	// Each mode flag is read with booleanValue, so all three keys must be present in any
        	// non-empty result.
        	boolean pinFlag = result.get(EnrollUtil.KEY_ENROLL_MODE_PIN).booleanValue();
        	boolean userFlag = result.get(EnrollUtil.KEY_ENROLL_MODE_USERNAME).booleanValue();
        	boolean passFlag = result.get(EnrollUtil.KEY_ENROLL_MODE_PASSWORD).booleanValue();
        	// no mode enabled: fall back to username and password
        	if ( !pinFlag && !userFlag && !passFlag ) 
        	{
        		userFlag = true;
        		passFlag = true;
        	}
        	autenticationEnrollGuiManager(user, "", host, port, path, pinFlag ? 1 : 0, userFlag ? 1 : 0, passFlag ? 1 : 0);
        }
    }

    /**
     * Returns the host part of the invitation's "s" parameter, without the port; it is null when
     * the URL has no "s" or parsing failed early.
     */
    public static String getHostnameFromInvitationURL(String url)
    {
        OTPInfo otpInfo = new OTPInfo(url);
        return otpInfo.host;
    }
    
    /**
     * The network fetch runs on a new thread, and both the form and any error alert are posted
     * back with runOnUiThread. The port defaults to 443 and the path to "zdm" when the invitation
     * lacks them.
     */
    private void authentificationEnrollInvitation(final String url) {
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    
                    final OTPInfo otpInfo = new OTPInfo(url);

                    String resp = EnrollUtil.checkDefautEnroll(Authentication.this.getApplicationContext(), 
                            otpInfo.host, (otpInfo.port != null)?Integer.parseInt(otpInfo.port):443, true, 
                            otpInfo.path != null ? otpInfo.path : "zdm");
                    
                    // The return value is not used here; the display flags come from the
                    // invitation's rpn, ru and rpw parameters instead.
                    EnrollUtil.parseEnrollModesAndSharedWorkProperties(Authentication.this, resp);
                    
                    // The invitation must carry rpn, ru and rpw as integer strings. They are
                    // parsed here, inside the worker's try block, so a parse failure is caught.
                    final int pinDisplay = Integer.parseInt(otpInfo.pinDisplay);
                    final int userDisplay = Integer.parseInt(otpInfo.userDisplay);
                    final int passDisplay = Integer.parseInt(otpInfo.passDisplay);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The invitation's user, token, host, port and path go straight to the
                            // form, so enroll later parses otpInfo.port as an int.
                            autenticationEnrollGuiManager(otpInfo.user, otpInfo.token, otpInfo.host, otpInfo.port, otpInfo.path, pinDisplay,
                                    userDisplay, passDisplay);
                        }
                    });

                } catch (NetworkDiscoveryException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Both catch branches show the same trust error and log the exception;
                            // no form is built, so the screen keeps whatever content it had.
                            Utils.displayAlertInAgent(Authentication.this, getString(R.string.autentTrustError));
                        }
                    });

                    logger.e("invitation enrollment failed", e);
                }
                catch(Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.displayAlertInAgent(Authentication.this, getString(R.string.autentTrustError));
                        }
                    });

                    logger.e("invitation enrollment failed", e);
                }
            }
        });

        thread.start();
    }
    
    /**
     * Holds the query parameters of an invitation URL as raw strings. Fields whose parameter is
     * absent stay null.
     */
    private static class OTPInfo {
        private String user = null;
        private String token = null;
        private String host = null;
        private String port = null;
        private String pinDisplay = null;
        private String path = null;
        private String userDisplay = null;
        private String passDisplay = null;
        
        /**
         * Parses the part after the first "enroll?", splits it on '&' and URL-decodes each value
         * as UTF-8. Any exception stops the loop, leaving later parameters unset, and is only
         * logged.
         */
        private OTPInfo(String url) {
            Logger logger = new Logger("OTPInfo");

            try {
                logger.d("parsing invitation URL");
                String[] parms = url.substring(url.indexOf("enroll?")+"enroll?".length()).split("[&]");
                for (String param: parms) {
                    int eqIndex = param.indexOf('=');
                    // A parameter without '=' is logged and skipped; the rest are still read.
                    if (eqIndex < 0)
                    {
                        logger.w("bad parameter:" + param);
                        continue;
                    }
                    String name = param.substring(0, eqIndex);
                    String value = URLDecoder.decode(param.substring(eqIndex+1), "UTF-8");
                    
                    if (name.equals("u"))
                        this.user = value;
                    else if (name.equals("t"))
                        this.token = value;
                    else if (name.equals("rpn"))
                        this.pinDisplay = value;
                    else if (name.equals("p"))
                        this.path = Util.removeLeadingAndEndingSlash(value);
                    else if (name.equals("rpw"))
                        this.passDisplay = value;
                    else if (name.equals("ru"))
                        this.userDisplay = value;
                    else if (name.equals("s")) {
                        // The port defaults to "443" and is split off only when a colon appears
                        // after the first character. For example, "name:8443" gives host "name"
                        // and port "8443", while ":8443" keeps the whole value as host with port
                        // "443".
                        this.host = value;
                        this.port = "443";
                        int colonIndex = value.indexOf(':'); 
                        if ( colonIndex > 0 ) {
                            this.host = value.substring(0, colonIndex);
                            this.port = value.substring(colonIndex+1);
                        }
                    }
                    else
                        logger.w("unknown parameter " + param);
                    
                }
            } catch (Exception e) {
                logger.e("invalid invitation URL", e);
            }
        }
    }
    
    /**
     * Manual form used when the defaults response yields no modes. With discovery disabled, the
     * server field is hidden and the user name, port and ssl come from preferences. Otherwise the
     * passed user name is shown, and port and ssl keep their current field values.
     */
    private void authentificationEnrollDiscoveryFailed(String user, boolean disabled) {

        setContentView(R.layout.ftuaddaccount);

        logger.d("authentificationEnrollDiscoveryFailed");

        m_serverAddressTextView = (EditText) findViewById(R.id.serverAddress_ftuaddaccount);
        m_userNameTextView = (EditText) findViewById(R.id.username_ftuaddaccount);
        m_passwordTextView = (EditText) findViewById(R.id.password_ftuaddaccount);
        m_securityTokenTextView = (EditText) findViewById(R.id.securityToken_ftuaddaccount);
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);
        // This local shadows the instance field, so enroll receives the path saved when the form
        // was built, not the one hostInstanceSeparator parses on click.
        final String instance = settings.getString("path", "zdm");

        if (!disabled)
            m_userNameTextView.setText(user);
        else {
            m_serverAddressTextView.setVisibility(View.INVISIBLE);
            m_userNameTextView.setText(settings.getString("user", ""));
            port = settings.getInt("port", 443);
            ssl = settings.getBoolean("usePortSSL", true);
        }

        m_serverAddressTextView.setText(settings.getString("ip", ""));

        // Masks the password input, since this form builds it without the hidden or focus changes
        // made by the other builders.
        m_passwordTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());

        m_securityTokenTextView.setHint(R.string.pin);

        // In case authentication is failed
        if (getIntent().hasExtra(KEY_AUTHENTICATION_INTENT_FAILURE)) {
            final int msg = getIntent().getIntExtra(KEY_AUTHENTICATION_INTENT_FAILURE, R.string.autentFailure);

            runOnUiThread(new Runnable() {

                public void run() {
                    Utils.showReportDialogWithOk(Authentication.this, Authentication.this, getString(msg), -1, null);
                }
            });
        }

        // GONE rather than INVISIBLE, so the PIN field takes no space when the saved "noStrongId"
        // flag is set.
        if (settings.getBoolean("noStrongId", false)) {
            m_securityTokenTextView.setVisibility(View.GONE);
        }
        m_logonButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (Utils.isNetworkAvailable(Authentication.this)) {
                    // Parsing the typed address sets the host and port fields that enroll reads
                    // below.
                    if (!hostInstanceSeparator(m_serverAddressTextView.getText().toString()))
                        host = m_serverAddressTextView.getText().toString();

                    strongId = m_securityTokenTextView.getText().toString();

                    if (m_userNameTextView.getText().toString().equals(""))
                        showDialog(DIALOG_USERNAME);
                    else {

                        // An empty token is passed, and true as the tenth argument, as in the
                        // username-and-password case of autenticationEnrollGuiManager.
                        EnrollClient.enroll(Authentication.this, m_userNameTextView.getText().toString(), host, port, ssl, instance, m_passwordTextView.getText().toString(), strongId, "", true, false);
                    }
                }
                else {
                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.noInternetConnection));
                }
            }
        });
    }

    /**
     * Form with server address, user name and password, with no preference prefill. It enrolls
     * through the twelve-argument EnrollClient.enroll, whose last argument is true.
     */
    private void authentificationEnrollPostMAMFTU() {
        setContentView(R.layout.ftuaddaccount);

        logger.d("authentificationEnrollUsernamePasswrod");

        m_serverAddressTextView = (EditText) findViewById(R.id.serverAddress_ftuaddaccount);
        m_userNameTextView = (EditText) findViewById(R.id.username_ftuaddaccount);
        m_passwordTextView = (EditText) findViewById(R.id.password_ftuaddaccount);
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);

        // Reset to the default; on click, hostInstanceSeparator replaces it with the path from the
        // typed address.
        instance = "zdm";

        m_serverAddressTextView.requestFocus();

        m_logonButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (Utils.isNetworkAvailable(Authentication.this)) {

                    if (!hostInstanceSeparator(m_serverAddressTextView.getText().toString()))
                        host = m_serverAddressTextView.getText().toString();

                    String password = m_passwordTextView.getText().toString();

                    String upn = m_userNameTextView.getText().toString();

                    // Port 443 and ssl true are passed as literals, so a port parsed from the
                    // typed address does not reach enroll, though the path does. The local upn
                    // shadows the field.
                    EnrollClient.enroll(Authentication.this, upn, host, 443, true, instance, password, "", "", true, false, true);
                }
                else {
                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.noInternetConnection));
                }

            }
        });

    }

    /**
     * Copies the hostname, port and instance that ServletDef.fromURL parses from the address into
     * the shared fields that the click handlers use. It returns true unless fromURL throws.
     */
    private boolean hostInstanceSeparator(String address) {
        ServletDef sd = ServletDef.fromURL(address);
        host = sd.hostname;
        port = sd.port;
        instance = sd.instance;
        return true;
    }

    /**
     * Half the gap between the display width and the inputbluebar bitmap width, plus 7. For
     * example, a 720-pixel display and a 600-pixel bitmap give 120 / 2 + 7 = 67.
     */
    private int getTextPadding() {
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inputbluebar);
        int diff = w.getDefaultDisplay().getWidth() - bitmap.getWidth();

        return (diff / 2 + 7);
    }

    /**
     * Fetches the server defaults on a worker thread, reading the address only from the saved
     * preferences. On success, with discovery disabled, it builds the form in this activity;
     * otherwise it relaunches Authentication with the response and the gui-manager extra, then
     * finishes. Failures dismiss the progress dialog and show an alert that returns to FTUActivity
     * when closed.
     */
    private void checkDefaut(final String user, final boolean serverInput) {

        try {
            // Shown on the UI thread before the worker starts, so the worker can dismiss it when
            // the fetch ends either way.
            showProgressDialog(getString(R.string.connection));

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        
                        final String resp = EnrollUtil.checkDefautEnroll(Authentication.this, settings.getString("ip", ""), settings.getInt("port", 443), settings
                                .getBoolean("usePortSSL", true), settings.getString("path", "zdm"));

                        // Dismissed before the result is posted, so the dialog is gone by the time
                        // the next form or activity appears.
                        dismissProgressDialog(progressDialog);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (getIntent().getBooleanExtra("disableDiscovery", false)) {
                                    authentificationEnrollDefault(Authentication.this, resp, settings.getString("ip", ""), String.valueOf(settings.getInt(
                                            "port", 443)), settings.getString("path", "zdm"), user);
                                }
                                else {
                                    // The new intent carries none of the extras tested earlier in
                                    // onCreate, so the relaunched instance always takes the
                                    // gui-manager branch.
                                    Intent intent = new Intent(Authentication.this, Authentication.class);
                                    intent.putExtra(KEY_AUTHENTICATION_INTENT_GUI_MANAGER, true);
                                    intent.putExtra("user", user);
                                    if (serverInput)
                                        intent.putExtra(KEY_AUTHENTICATION_INTENT_SERVER_INPUT, true);
                                    intent.putExtra(KEY_AUTHENTICATION_INTENT_XML_DEFAUT, resp);
                                    intent.putExtra("ip", settings.getString("ip", ""));
                                    intent.putExtra("port", settings.getInt("port", 443));
                                    intent.putExtra("path", settings.getString("path", "zdm"));
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });

                    } 
                    catch (NetworkDiscoveryException e1) {

                        dismissProgressDialog(progressDialog);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.displayAlertInAgent(Authentication.this, getString(R.string.autentTrustError), cancelDialog);

                            }
                        });

                    } 
                    catch (Exception e1) {
                        logger.e(e1.getMessage());
                        dismissProgressDialog(progressDialog);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Only an SSL certificate mismatch gets its own message; every
                                // other failure shows the generic trust error.
                                AsyncTaskStatus status = Result.getErrorCode(e1);
                                if ( status == AsyncTaskStatus.StatusSSLCertificateMismatchError )
                                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.strCertificateMismatchError), cancelDialog);
                                else
                                    Utils.displayAlertInAgent(Authentication.this, getString(R.string.autentTrustError), cancelDialog);

                            }
                        });
                    }

                }
            });

            thread.start();
        } 
        catch (Exception e) {
            // Catches failures while starting the thread; exceptions inside the worker are handled
            // by its own catch blocks.
            logger.e("", e);
        }
    }

    /**
     * Starts KernelService with the strongId and token extras and "up" set to true. It then
     * initialises the MDM preferences before opening the store launcher in a new task.
     */
    private void enrollAccept() {
        Intent inte = new Intent(this, KernelService.class);
        inte.putExtra("strongId", getIntent().getStringExtra("strongId"));
        inte.putExtra("token", getIntent().getStringExtra("token"));
        inte.putExtra("up", true);
        this.startService(inte);
        Intent launchPadintent = LaunchIntentClient.getWebStoreLaunchIntent(this);
        launchPadintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchPadintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        MDMSharedPrefUtils.setInitialValues(getApplicationContext());
        startActivity(launchPadintent);
    }

    /**
     * With the legacy showDialog API, the dialog built here for an id is cached and reused on
     * later calls. Both OK listeners are empty, so the button only closes the dialog, and any
     * other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_USERNAME) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_user, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.list_melveren_authentication);
            dialogBuilder.setTitle(R.string.alert_dialog_log);
            dialogBuilder.setView(textEntryView);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogIntf, int whichButton) {
                }
            });

            dialog = dialogBuilder.create();
        } else if (id == ERROR_STRONG_ID) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_strongid, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.list_melveren_authentication);
            dialogBuilder.setTitle(R.string.alert_dialog_strongid);
            dialogBuilder.setView(textEntryView);
            dialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogIntf, int whichButton) {
                }
            });

            dialog = dialogBuilder.create();
        }

        return dialog;
    }

    /**
     * Exceptions from ProgressDialog.show are swallowed; progressDialog then keeps its previous
     * value, which may be null.
     */
    private void showProgressDialog(String message) {

        try {
            progressDialog = ProgressDialog.show(this, null, message);
        } catch (IllegalStateException ile) {
        } catch (Exception e) {
        }
    }

    /**
     * The parameter shadows the field. A null dialog raises a NullPointerException that the
     * generic catch absorbs, so callers need not check first.
     */
    private void dismissProgressDialog(ProgressDialog progressDialog) {
        // Dismiss connection progress dialog
        try {
            progressDialog.dismiss();
        } catch (IllegalStateException ile) {
        } catch (Exception e) {
        }
    }
}
