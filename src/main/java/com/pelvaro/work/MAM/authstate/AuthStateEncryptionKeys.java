/*
 * Obtains the app's encryption keys for the store authentication thread and stores them as a
 * Bundle on the auth info. execute resets the result, asks the handler to start the step and waits
 * on mLock for up to ten seconds. executeUI first reads the keys already held for the package and
 * profile, and succeeds at once if either expected key name is present. Otherwise it runs
 * GetEncryptionKeysTask with this object as callback, and the task's three callbacks store the
 * result and release the wait.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.MDXProvider;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.keymanagementservice.asynctasks.GetEncryptionKeysTask;
import com.pelvaro.work.deliveryservices.keymanagementservice.asynctasks.params.GetEncryptionKeysTaskParams;
import com.pelvaro.work.deliveryservices.keymanagementservice.result.GetEncryptionKeysResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class AuthStateEncryptionKeys extends AuthState implements GetEncryptionKeysTask.GetEncryptionKeysTaskCallback {

    private static final Logger m_logger = Logger.getLogger(AuthStateEncryptionKeys.class);
    private GetEncryptionKeysResult m_result;
    private boolean m_success;
    private static final int TIMEOUT_MS = 10000;

    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
        m_success = false;
        m_result = null;
        m_logger.d("Execute");
        synchronized (mLock) {
            handler.doEncryptionKeys(thread);
            waitHere(TIMEOUT_MS);
        }
        // A missing result drops the GetEncryptionKeys operation but still moves on to the next
        // optional state, so authentication proceeds without keys. A failure result is offered to
        // the thread, and the operation is dropped when setAsyncTaskResult returns false.
        if (m_result != null) {
            if (m_success) {
                thread.getParams().removeOperation(
                        AuthenticateToStoreParams.AuthenticateToStoreOperations.GetEncryptionKeys);
                thread.getParams().authInfo.wKeyBundle = m_result.m_keys;
                thread.setNextOptionalAuthState();
            } else if (!thread.setAsyncTaskResult(m_result)) {
            	thread.getParams().removeOperation(
            			  AuthenticateToStoreParams.AuthenticateToStoreOperations.GetEncryptionKeys);
            }
        } else {
        	
            thread.getParams().removeOperation(
            		AuthenticateToStoreParams.AuthenticateToStoreOperations.GetEncryptionKeys);
            thread.setNextOptionalAuthState();
        }
    }

    public void executeUI(IUIActivityCallback uiActivityCallback, Context context, AsyncTaskEventHandler handler,
            AuthenticateToStoreParams param) {
        // This variant takes no database argument and gets the helper from the context itself.
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        Bundle bundle = new Bundle();
        MDXProvider.readEncryptionKeys(context, db, bundle,
                param.pkgName, param.profileId);

        // Either key name is enough. The whole bundle, including anything else readEncryptionKeys
        // placed in it, becomes the result, and no task is started.
        if (bundle.containsKey("Mam_Encryption_Key2") || bundle.containsKey("Mam_Encryption_Key")) {
            m_success = true;
            m_result = new GetEncryptionKeysResult();
            m_result.m_keys = bundle;
            stopWaiting();
        } else {
            GetEncryptionKeysTaskParams taskParams = new GetEncryptionKeysTaskParams(
                    param.pkgName);
            (new GetEncryptionKeysTask(uiActivityCallback, context, param.authCustomArgs,
                    param.authInfo.wProfileData, handler, this)).execute(new GetEncryptionKeysTaskParams[] { taskParams });
        }
    }

    /**
     * Cancellation stores the result without setting m_success. A non-null result therefore takes
     * the failure route in execute, and a null one takes the no-result route.
     */
    public void onGetEncryptionKeysTaskCancelled(ProfileData profileData, GetEncryptionKeysResult result) {
        m_result = result;
        stopWaiting();
    }

   
    public void onGetEncryptionKeysTaskFailed(ProfileData profileData, GetEncryptionKeysResult result) {
        m_result = result;
        stopWaiting();
    }

    public void onGetEncryptionKeysTaskSucceeded(ProfileData profileData, GetEncryptionKeysResult result) {
        m_success = true;
        m_result = result;
        stopWaiting();
    }
}
