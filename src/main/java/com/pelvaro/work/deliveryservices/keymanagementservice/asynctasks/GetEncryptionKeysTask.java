/*
 * Looks up the encryption keys for one installed package and reports the outcome to a completion
 * callback. The pre-execute hook registers a cancel callback with the UI sink, and that callback
 * reports a user-cancelled result. The background step reads the app's stored record and policies.
 * It then fetches keys into a single result bundle, first from the vault named by the package and
 * then from the policy's security-group vault if one is named. The post-execute hook sends the
 * result to the succeeded or the failed callback according to its status.
 */
package com.pelvaro.work.deliveryservices.keymanagementservice.asynctasks;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.keymanagementservice.asynctasks.params.GetEncryptionKeysTaskParams;
import com.pelvaro.work.deliveryservices.keymanagementservice.result.GetEncryptionKeysResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class GetEncryptionKeysTask extends BaseAsyncTask<GetEncryptionKeysTaskParams,Void,GetEncryptionKeysResult>
{
    private static final Logger m_logger = Logger.getLogger(GetEncryptionKeysTask.class);

    
    /**
     * Optional; when null, onPreExecute registers no cancel callback.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    /**
     * Must be non-null, because both the cancel path and onPostExecute call it without a check.
     */
    private GetEncryptionKeysTaskCallback m_completionCallback;
    /**
     * Handed back unchanged to each callback so the receiver can tell which profile the result
     * belongs to.
     */
    private ProfileData m_profileData;
    /**
     * Used by the background step for the database helper and the key manager.
     */
    private Context m_context;
    
    public GetEncryptionKeysTask(IUIActivityCallback uiActivityCallback,  Context context, AuthCustomArgs authArgs, ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback,GetEncryptionKeysTaskCallback completionCallback)
    {
        super(uiActivityCallback,context,authArgs);
        m_uiCallback = uiCallback;
        this.m_completionCallback = completionCallback;
        this.m_profileData = profileData;
        m_context = context;
    }

    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null)
        {
            // The anonymous callback builds a fresh result of its own rather than using one from
            // the background step; the trailing true is passed straight through to the sink.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    // Marks the task cancelled through the base class before the cancelled result
                    // is reported.
                    notifyOnCancel(true);
                    GetEncryptionKeysResult result = new GetEncryptionKeysResult();
                    result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                    m_completionCallback.onGetEncryptionKeysTaskCancelled(m_profileData, result);
                }
            }, true);
        }
    }
    
    @Override
    protected GetEncryptionKeysResult doInBackground(GetEncryptionKeysTaskParams... params)
    {
        m_logger.d("doInBackground entry");
        long startTime = System.currentTimeMillis();
      
        GetEncryptionKeysResult result = null;
        try
        {
            // Only the first parameter is read; calling with no parameters throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            GetEncryptionKeysTaskParams param = params[0];
            String packagename = param.m_packagename;
            AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(m_context);
            Bundle appInfoBundle = new Bundle();
            // Fills appInfoBundle with the app's stored record and returns its profile id, or -1
            // when the package is not found; on -1 result stays null and becomes an encryption
            // error below.
            int profileId = MAMDBHelper.getApplicationInfo(m_context, packagename, db, appInfoBundle);
            if(-1 != profileId)
            {
                // The Policies string from that record drives both the encryption check and the
                // choice of vaults.
                PolicyParser pp = new PolicyParser(appInfoBundle.getString("Policies")); 
                // When encryption is disabled result also stays null, so a disabled app reports
                // StatusErrorEncryption rather than an empty success.
                if(EncryptionKeyManager.isEncryptionEnabled(pp))
                {
                    result = new GetEncryptionKeysResult();
                    EncryptionKeyManager ekm = new EncryptionKeyManager(m_context, profileId);
                    // Both lookups write into the same result.m_keys bundle, so the security-group
                    // keys end up next to the package's own keys.
                    ekm.getEncryptionKeys(getExecutionContext(),packagename, packagename, pp, result.m_keys);
                    
                    String securityGroup = EncryptionKeyManager.getSecurityGroupVaultName(pp);
                    if(null != securityGroup)
                    {
                        ekm.getEncryptionKeys(getExecutionContext(),packagename, securityGroup, pp, result.m_keys);
                    }
                }   
            }
        }
        catch (DeliveryServicesException e)
        {
            // Only DeliveryServicesException is turned into a result; any other exception leaves
            // this method uncaught.
            result = new GetEncryptionKeysResult();
            result.processException(e);
        }
        
        // Guarantees a non-null result, which onPostExecute relies on when it reads the status.
        if(null == result)
        {
            result = new GetEncryptionKeysResult();
            result.setStatus(AsyncTaskStatus.StatusErrorEncryption);
        }
        long elapsed = System.currentTimeMillis() - startTime;
        m_logger.d("doInBackground time = " + elapsed + " ms");
        return result;
    }
    
    @Override
    protected void onPostExecute(GetEncryptionKeysResult result)
    {
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        // Any status other than StatusSuccess, including StatusErrorEncryption from the
        // missing-app or disabled paths, goes to the failed callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
        {
            m_completionCallback.onGetEncryptionKeysTaskSucceeded(m_profileData, result);
        }
        else
        {
            m_completionCallback.onGetEncryptionKeysTaskFailed(m_profileData, result);
        }
    }
    
    /**
     * Implemented by the caller; each method receives the profile given to the constructor
     * together with the result.
     */
    public interface GetEncryptionKeysTaskCallback
    {
        void onGetEncryptionKeysTaskSucceeded(ProfileData profileData, GetEncryptionKeysResult result);
        void onGetEncryptionKeysTaskFailed(ProfileData profileData, GetEncryptionKeysResult result);
        void onGetEncryptionKeysTaskCancelled(ProfileData profileData, GetEncryptionKeysResult result);
    }

}
