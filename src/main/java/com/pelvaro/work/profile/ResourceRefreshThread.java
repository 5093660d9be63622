/*
 * Runs a profile's resource refresh off the calling thread as three steps in a fixed order: the
 * app management controller enumerates the resources, then the profile's required apps are
 * updated, then the MAM app policies are updated for the same profile row id. A
 * DeliveryServicesException in any step skips the steps after it. The completion callback is
 * called from a finally block, so it runs once when run ends, whether the steps succeeded or
 * failed. It runs on the thread executing run, not on the caller's thread.
 */
package com.pelvaro.work.profile;

import android.content.Context;

import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Worker thread that re-enumerates the resources of a profile, updates its required apps and
 * MAM app policies, and notifies the caller when it is done.
 */
public class ResourceRefreshThread extends Thread
{
    /**
     * Created once per thread from the given context. cancelRun and run share it, so a cancel made
     * from another thread reaches the same context the steps use.
     */
    private DSClientExecutionContext    m_dsExecutionContext;
    private int                         m_profileRowId;
    /**
     * Dereferenced unconditionally in the finally block of run, so a null callback makes run throw
     * NullPointerException after the work is done.
     */
    private ResourceRefreshThreadCompletionCallback m_completionCallback;
    
    public ResourceRefreshThread(Context context, int profileRowId, ResourceRefreshThreadCompletionCallback completionCallback)
    {
        m_dsExecutionContext = new DSClientExecutionContext(null, context);
        m_profileRowId = profileRowId;
        m_completionCallback = completionCallback;
    }
    
    /**
     * Only cancels the shared execution context; it does not interrupt this thread. Because onDone
     * sits in a finally block, the callback still fires when run ends.
     */
    public void cancelRun()
    {
        m_dsExecutionContext.cancel();
    }
    
    //----------------------------------------------------------------------------------------------
    // Thread implementation
    //----------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        try
        {
            // Do the full resource enumeration first
            AppManagementController appManagementController = 
                    AppManagementController.getInstance (m_dsExecutionContext, 
                                                         m_dsExecutionContext.getApplicationContext (),
                                                         m_profileRowId);
            appManagementController.enumerateResource (m_dsExecutionContext,
                                                       m_dsExecutionContext.getApplicationContext ());
            
            // Load the profile and update its required apps
            ProfileData p = ProfileManager.getInstance().getProfile(m_profileRowId);
            // A missing profile skips only the required-apps update; the MAM policy update below
            // still runs with the same row id.
            if (p != null)
            {
               ProfileHelper.updateRequiredApps (m_dsExecutionContext, p);
            }
            
            // Update the MAM app policies
            AndroidDatabaseHelper dbhelper = AndroidDatabaseHelper.getHelper(
                    m_dsExecutionContext.getApplicationContext ());
            MAMDBHelper.updateMAMAppPolicies(m_dsExecutionContext.getApplicationContext (),dbhelper, m_profileRowId);
        }
        catch (DeliveryServicesException e)
        {
            // The failure is only printed; onDone takes no arguments, so the callback cannot tell
            // success from failure.
            e.printStackTrace ();
        } finally
        {
            // notify the caller we are done
            m_completionCallback.onDone ();
        }
    }
    
    /**
     * Implemented by the code that starts the thread; its single method is the only signal that
     * run has finished.
     */
    public interface ResourceRefreshThreadCompletionCallback
    {
        public void onDone ();
    }
}
