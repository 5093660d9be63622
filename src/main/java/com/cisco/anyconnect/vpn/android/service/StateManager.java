/*
 * Keeps the VPN state and connect-progress state for the service and publishes every change three
 * ways: a broadcast Intent, callbacks to each registered IInfoListener, and a status entry in a
 * network-component host service (NCHS). The constructor starts binding to NCHS. Until it
 * connects, state posts only retry the bind and a prompt title is held in mPromptTitle, which
 * onServiceConnected then posts. UpdateState is the main path: it records the current and previous
 * state, broadcasts, derives the progress state from the VPN state, then posts the NCHS status.
 * The public methods are synchronized on the instance, and the NCHS callbacks lock the same
 * monitor.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.VPNState;

class StateManager
{
	private static final String ENTITY_NAME = "StateManager";
	
	/**
	 * Gates every NCHS post and notification-display call; EnableStateNotifications switches it.
	 */
	private boolean mShowNotifications;
	private Context mContext;
	/**
	 * Set by any UpdateState and by any progress change other than Initializing, and cleared when
	 * NCHS disconnects. It decides whether onServiceConnected posts state and whether a
	 * DISCONNECTED counts as a first state.
	 */
	private boolean mHaveReceivedAgentState;
	private RemoteCallbackList<IInfoListener> mInfoListenerList;
	private INetworkComponentHostService mNCHS;
	private ConnectProgressState mConnectProgressState;
	private String mPromptTitle;
	private VPNState mLastState;
	private VPNState mState;
	private String mStateString;
	private boolean mIsScepInProgress;
	private Prerequisites.Permissions mRunningMode;
	/**
	 * True from a successful bindService until onServiceConnected, and set again on disconnect
	 * because the binding stays registered; it keeps bindToNCHS from binding twice.
	 */
	private boolean mIsBindingToNCHS;
	
	public StateManager(Context context, RemoteCallbackList<IInfoListener> infoListenerList)
	{
		mContext = context;
		mHaveReceivedAgentState = false;
		mInfoListenerList = infoListenerList;
		mState = VPNState.DISCONNECTED;
		mStateString = UITranslator.getString(2131034135);
		mConnectProgressState = ConnectProgressState.NoAction;
		mShowNotifications = true;
		// The bind only registers; mNCHS stays null until onServiceConnected runs later.
		bindToNCHS();
	}
	
	private void sendConnectInProgressIntent(ConnectProgressState state)
	{
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "sendConnectInProgressIntent");	    
        Intent i = new Intent();
        i.setAction("com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS");
        // The cast makes putExtra take its Parcelable overload for the progress state.
        i.putExtra("State", (Parcelable) state);
        mContext.sendBroadcast(i);
	}

    private void sendStateUpdateIntent(VPNState state, String stateString)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "sendStateUpdateIntent");      
        Intent i = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_STATE");
        i.putExtra("StateInfo", new StateInfo(state, stateString));
        mContext.sendBroadcast(i);
    }

	private void updateConnectProgressState(ConnectProgressState state)
	{
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "updateConnectProgressState: " + state.name());

		mConnectProgressState = state;
        // Initializing does not count as agent state: after setInitializing(true) alone, a
        // reconnecting NCHS gets no state post.
        if (ConnectProgressState.Initializing != state)
            mHaveReceivedAgentState = true;

		sendConnectInProgressIntent(state);
		
		try
		{
			// Each beginBroadcast must be paired with finishBroadcast. Per-listener exceptions are
			// caught inside the loop so that finishBroadcast is still reached, and the outer catch
			// only logs failures of the broadcast calls themselves.
			int n = mInfoListenerList.beginBroadcast();
			for (int i = 0; i < n; i++) 
			{
			    try
			    {
			        mInfoListenerList.getBroadcastItem(i).ConnectInProgressCB(mConnectProgressState);
			    }
			    catch (RemoteException e)
			    {
			        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver ConnectInProgressCB");	
			    }
			    catch (Exception e)
			    {
			        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver ConnectInProgressCB");
			    }
			}
			mInfoListenerList.finishBroadcast();
		}
		catch (Exception e)
		{
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ConnectInProgressCB", e);
		}
	}
		
	private void postStateNotification() 
	{
		if (mShowNotifications)
		{
			// Without a binder the post is dropped and a bind is attempted; the state is posted
			// again from onServiceConnected if agent state has been seen.
			if (mNCHS == null)
			{
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not post state notification due to null NCHS binder");
				bindToNCHS();
			}
			else
			{
				NCHSStateParcel state = null;
				String stateString = null;
			
				// Progress takes priority over the VPN state. For example, mState CONNECTED with
				// progress Disconnecting posts TRANSITION with the disconnecting text. Any other
				// state, such as Initializing with mState CONNECTING, posts nothing.
				if (ConnectProgressState.Connecting == mConnectProgressState)
				{
				    state = new NCHSStateParcel(NCHSState.TRANSITION);
				    stateString = UITranslator.getString(2131034144);
				}
				else if (ConnectProgressState.Disconnecting == mConnectProgressState)
				{
				    state = new NCHSStateParcel(NCHSState.TRANSITION);
				    stateString = UITranslator.getString(2131034142);
				}
				else if (VPNState.CONNECTED == mState)
				{
				    state = new NCHSStateParcel(NCHSState.ACTIVE);
				    stateString = UITranslator.getString(2131034143);
				}
				else if (VPNState.DISCONNECTED == mState)
				{
				    state = new NCHSStateParcel(NCHSState.IDLE);
				    stateString = UITranslator.getString(2131034141);
				}

				if (state != null && stateString != null)
				{
				    try
				    {
				    	// The status entry is keyed by this app's package name; a result other
				    	// than completed is only logged.
				    	NCHSReturnCode ret = mNCHS.UpdateComponentState(mContext.getPackageName(), stateString, state).getCode();
				    	if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
				    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UpdateComponentState returned non Success code: " + ret.name());
				    } 
				    catch (RemoteException e) 
				    {
				    	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException while trying to set NCHS component state", e);
				    }
				}
			}
		}
	}
	
	private void bindToNCHS()
	{
		// skip the request while a bind to NCHS is still pending
		if (!mIsBindingToNCHS)
		{
			// Flags 0 means no BIND_AUTO_CREATE, so the connection only completes once NCHS is
			// running. A true result marks the bind as pending.
			mIsBindingToNCHS = mContext.bindService(new Intent(INetworkComponentHostService.class.getName()), mNCHSConnection, 0);
			if (!mIsBindingToNCHS)
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not bind to NCHS, will not be able to update state");
		}
	}
	
	private void postPromptNotification(String promptTitle)
	{
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "postPromptNotification");

        // A prompt during SCEP with no action in progress is first treated as a connect request.
        // OnConnectRequest clears mPromptTitle before the prompt is handled below.
        if (promptTitle != null && mIsScepInProgress && mConnectProgressState == ConnectProgressState.NoAction)
            OnConnectRequest();
        
		if (mShowNotifications)
		{
			if (mNCHS == null)
			{
				// handle the promptTitle state in the NCHSConnection
			    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "delaying prompt notification, because we are not bound to the NCHS");
				// Kept for onServiceConnected to post. A null title, as sent by
				// OnDisconnectRequest, clears any stored prompt.
				mPromptTitle = promptTitle;
				if (!mIsBindingToNCHS)
					bindToNCHS();
			}
			else
			{
				NCHSStateParcel state = new NCHSStateParcel(NCHSState.ATTENTION);
				try
				{
					NCHSReturnCode ret = mNCHS.UpdateComponentState(mContext.getPackageName(), promptTitle, state).getCode();
				    if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret)
				    	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UpdateComponentState returned non Success code: " + ret.name());
				} 
				catch (RemoteException e) 
				{
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException while trying to set NCHS component state", e);
				}
			}
		}
	}

    private ServiceConnection mNCHSConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name) 
        {
        	synchronized (StateManager.this)
        	{
        		mNCHS = null;
        		// The binding stays registered and reconnects when the NCHS runs again.
        		mIsBindingToNCHS = true;
        		// Cleared so that a reconnect posts no stale state until a new state arrives.
        		mHaveReceivedAgentState = false;
        	}
        }
	
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
        	synchronized (StateManager.this)
            {
        		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
	            mNCHS = INetworkComponentHostService.Stub.asInterface(service);
	            mIsBindingToNCHS = false;
	            
	            // Recomputed on every connect; UpdateState passes it to
	            // NchsUtils.AdjustVpnNotificationDisplay.
	            mRunningMode = Prerequisites.CheckPrerequisites(mContext);
	            if (mHaveReceivedAgentState)
	            	postStateNotification();
	            
				// The held prompt is posted now; postPromptNotification does not clear
				// mPromptTitle, so OnPromptHandlerChange can post it again later.
				if (mPromptTitle != null)
					postPromptNotification(mPromptTitle);
				
				// A null binder makes asInterface return null, which is handled here.
				if (mNCHS == null)
				{
				    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "did not get NCHS service!");
				}
				else
				{
				    try
				    {
					    NCHSReturnCode result = mNCHS.RegisterShutdownListener(mContext.getPackageName(), mNchsShutdownListener).getCode();
				        if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result)
				        {
					        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to register shutdown listener: " + result);
				        }
				    }
				    catch (RemoteException e)
				    {
				        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "got exception registering shutdown listener: " + e.getMessage());
				    }
				}
            }
        }
    };
            
    private final INCHSShutdownListener mNchsShutdownListener = new INCHSShutdownListener.Stub()
	{            
		public void NCHSShutdownCB(String msg)
	    	throws RemoteException
	    {
			synchronized (StateManager.this)
        	{
	    		AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "got NCHS shutdown message=" + msg);
	    		// The bind flag is cleared too (onServiceDisconnected may have set it): the next post binds anew.
	    		mContext.unbindService(mNCHSConnection);
	    		// After an explicit unbind no connection stays registered, so the next post has to
	    		// bind anew.
	    		mNCHS = null;
	    		mIsBindingToNCHS = false;
        	}
	    }
	};

	public synchronized void UpdateState(VPNState state, String stateString)
	{
        boolean isFirstState = true;
		mLastState = mState;
		mState = state;
		mStateString = stateString;
		
        // isFirstState stays true only for the first state since start or since the last NCHS
        // disconnect.
        if (mHaveReceivedAgentState)
            isFirstState = false;	    

		mHaveReceivedAgentState = true;
		
		sendStateUpdateIntent(state, stateString);
		
		try
		{
			int n = mInfoListenerList.beginBroadcast(); 
			for (int i = 0; i < n; i++) 
			{
			    try
			    {
			        mInfoListenerList.getBroadcastItem(i).StateCB(new StateInfo(state, stateString));
			    }
			    catch (RemoteException e)
			    {
			        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver StateCB");	
			    }
			    catch (Exception e)
			    {
			        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver StateCB", e);
			    }
			}
			mInfoListenerList.finishBroadcast();
	    }
	    catch (Exception e)
	    {	
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast StateCB", e);
	    }
		
		// States not listed leave the progress state unchanged. The first DISCONNECTED, for
		// example, keeps Initializing, while a later one sets NoAction.
		switch (state){	
        case DISCONNECTING:
            updateConnectProgressState(ConnectProgressState.Disconnecting);
            break;
        case CONNECTED:
            updateConnectProgressState(ConnectProgressState.NoAction);
            break;
        case DISCONNECTED:
            if (isFirstState == false)
                updateConnectProgressState(ConnectProgressState.NoAction);
            break;			
        case CONNECTING:
            updateConnectProgressState(ConnectProgressState.Connecting);
            break;
        default:
            break;
		}
		
		// This runs after the progress update, so the NCHS status reflects the newly derived
		// progress state.
		postStateNotification();
		
		if (mShowNotifications)
			NchsUtils.AdjustVpnNotificationDisplay(mContext, mNCHS, mRunningMode, IsScepInProgress());
	}
	
	public synchronized void UnicastClient(IInfoListener infoListener)
	{	
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UnicastClient");
	    
	    try
	    {
		    // A newly registered listener gets the current snapshot: the state first, then the
		    // progress state.
		    infoListener.StateCB(new StateInfo(mState, mStateString));
			infoListener.ConnectInProgressCB(mConnectProgressState);
	    }
	    catch (RemoteException e)
	    {
	    	// if we cannot even cleanly unicast to this client, where can just forget about it
	    	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "UnicastClient failed with RemoteException");
	    }
	}
	
	public synchronized void UnicastWidgets()
	{	
		sendStateUpdateIntent(mState, mStateString);
	}

	public synchronized void OnConnectRequest()
	{
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Connect");
        
		if (mShowNotifications)
			NchsUtils.SetDisplayNotification(mNCHS, mContext, "AnyConnect", true);
		
	    mPromptTitle = null;
	    // Connecting now takes priority in postStateNotification, whatever mState is.
	    updateConnectProgressState(ConnectProgressState.Connecting);
		postStateNotification();
	}
	
	public synchronized void OnScepStart()
	{
		mIsScepInProgress = true;
	}
		
	public synchronized void OnScepFinish()
	{
		mIsScepInProgress = false;
	}
	
	public synchronized boolean IsScepInProgress()
	{
		return mIsScepInProgress;
	}
	
	public synchronized void OnDisconnectRequest()
	{
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnDisconnect");
        
	    // if we are in SCEP, keep the notification bar icon
		if (!IsScepInProgress())
			NchsUtils.SetDisplayNotification(mNCHS, mContext, "AnyConnect", false);
		
		// when disconnecting we need to remove prompt notifications
	    mPromptTitle = null;
	    
	    // When already down, progress goes to NoAction and UpdateState reports a DISCONNECTED
	    // state. Since agent state is now marked as received, UpdateState sets NoAction a second
	    // time, so listeners see NoAction twice.
	    if (VPNState.DISCONNECTED == mState || VPNState.DISCONNECTING == mState)
	    {
	    	// already disconnected or disconnecting, so report the disconnected state directly
	    	updateConnectProgressState(ConnectProgressState.NoAction);
	    	// This state string is a literal, unlike the translated strings used elsewhere.
	    	UpdateState(VPNState.DISCONNECTED, "Disconnected");
	    }
	    else
	    	updateConnectProgressState(ConnectProgressState.Disconnecting);
	    
		postStateNotification();
		
		// will clear out the prompt notification
		postPromptNotification(null);
	}
	
	public synchronized void OnPromptHandlerChange()
	{
		if (mPromptTitle != null)
			postPromptNotification(mPromptTitle);
	}
	
	public synchronized VPNState GetState()
	{
		return mState;
	}
	
	public synchronized VPNState GetLastState()
	{
		return mLastState;
	}
	
	public synchronized ConnectProgressState GetConnectProgressState()
	{
		return mConnectProgressState;
	}
	
	public synchronized void EnableStateNotifications(boolean isEnable)
	{
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "EnableStateNotifications");
	    mShowNotifications = isEnable;
        if (mShowNotifications)
            postStateNotification();
	}
	
	public synchronized void SetVpnPrompt(String promptTitle, boolean isConnecting)
	{
		// A null title is rejected here because it is reserved for clearing the prompt in
		// postPromptNotification.
		if (promptTitle == null)
			throw new IllegalArgumentException("unexpected null prompt title");
		
		mPromptTitle = promptTitle;
		postPromptNotification(mPromptTitle);
	}
			
	public synchronized void ClearConnectingPrompt(boolean shouldPostNotification)
	{
		mPromptTitle = null;
		
		if (shouldPostNotification)
			postStateNotification();
	}
	
	public synchronized void shutdown()
	{
		try
		{
			if (mNCHS != null)
				mNCHS.UnregisterShutdownListener(mContext.getPackageName(), mNchsShutdownListener);
		}
		catch (RemoteException e)
		{
			// Shutting down; failing to unregister a listener is unimportant.
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "got RemoteException trying to unregister NCHS shutdown listener");
		}
		
		// Unbinds when a binder is held or a bind is still registered.
		if (mNCHS != null || mIsBindingToNCHS)
		    mContext.unbindService(mNCHSConnection);
		mIsBindingToNCHS = false;
	}
	
	public synchronized void setInitializing(boolean stat)
	{
		ConnectProgressState state;
		if (stat)
			state = ConnectProgressState.Initializing;
		else
			state = ConnectProgressState.NoAction;
		
		// Only a change is published. setInitializing(false) sets NoAction from any other state,
		// Connecting included, and does nothing when the state is already NoAction.
		if (state != mConnectProgressState)
			updateConnectProgressState(state);
	}
}
