/*
 * Adds an account of type "com.google" named by the "upn" extra through AccountManager while a
 * spinner runs, then finishes enrollment. onCreate reads upn, password, token and pin from the
 * intent extras, starts the spinner animation and calls addAccount with accountManagerCallback.
 * The callback compares the returned account name with upn and, on a match, calls
 * EnrollClient.postEnroll with the four stored values. A cancelled add is retried with the same
 * callback, while an IO or authenticator error finishes the activity.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.enroll.EnrollClient;

import java.io.IOException;

/**
 * This class adds a Google account to device's accounts
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AddAccountActivity extends UICallbackActivity {

	private static Logger logger = Logger.getLogger("AddAccountActivity");
	
	AnimationDrawable frameAnimation;
	
	/**
	 * Filled from the intent extras in onCreate and left null when the intent has none; all four
	 * are passed unchanged to EnrollClient.postEnroll.
	 */
	private String upn = null;
	private String password = null;
	private String token = null;
	private String pin = null;

    /**
     * Runs when addAccount completes; getResult throws one of the three caught exceptions when the
     * add is cancelled or fails.
     */
    final AccountManagerCallback<Bundle> accountManagerCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                String account = bundle.getString("authAccount");
                String accountName = account;
                
                // Success requires the added account name to equal upn exactly; on an empty or
                // different name only a log line is written, and the activity is not finished.
                if (accountName.isEmpty() || !accountName.equals(upn)) {
                	logger.d("Adding Google account failed!");
                } else {
                    // finish enrollment with the user's credentials
                	Thread enrollThread = new Thread(new Runnable() {
        				public void run() {
        					EnrollClient.postEnroll(AddAccountActivity.this, upn, password, token, pin);
        				}
        			});
        			enrollThread.start();
                }

            } catch (OperationCanceledException e) {
            	e.printStackTrace();
            	logger.d("Operation cancelled. Trying to add again.");
            	// The retry reuses the same name and the same callback, so each further cancel
            	// starts another attempt, with no limit on the count.
            	AccountManager acm = AccountManager.get(AddAccountActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, upn);
            	acm.addAccount("com.google", null, null,
            			bundle, AddAccountActivity.this, accountManagerCallback, null);
            } catch (IOException ioe) {
            	logger.e("IOException: ", ioe);
            	finish();
            } catch (AuthenticatorException ae) {
            	logger.d("AuthenticatorException: ", ae);
            	finish();
            }
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		logger.d("onCreate");
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            upn = bundle.getString("upn");
            password = bundle.getString("password");
            token = bundle.getString("token");
            pin = bundle.getString("pin");
        }
        setContentView(R.layout.add_account_activity);
        
        View imageView = findViewById(R.id.spinner);
        frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
        
		logger.d("Adding Google Account");
		Bundle b = new Bundle();
        b.putString(AccountManager.KEY_ACCOUNT_NAME, upn);
        AccountManager accountManager = AccountManager.get(this);
		accountManager.addAccount("com.google",
				null, null, b, this, accountManagerCallback, null);
	}
}
