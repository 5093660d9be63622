/*
 * Binds a client to the VPN service over AIDL and reports the binding's lifecycle to a
 * ServiceConnectionCB. Activate resolves the service by its action, binds with auto-create and
 * starts a 20-second timeout on mHandler. onServiceConnected stores the binder and registers a
 * state listener, but only the service's ServiceReadyCB stops the timer and hands the service to
 * the callback. If the timer fires first, OnBindTimeout is reported. Deactivate and a remote
 * shutdown both unregister, unbind when activated and stop the timer, and visibility changes
 * restart or stop the timer while no binder is held.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

public class ServiceConnectionManager
{
	/**
	 * 20 * 1000 = 20000 ms: the wait after a successful bind, or after becoming visible without a
	 * binder, before OnBindTimeout fires, unless a ready signal or a disconnect removes the
	 * message first.
	 */
	private static final int BIND_TIMEOUT_MILLISECONDS = 20 * 1000;
	private static final String ENTITY_NAME = "ServiceConnectionManager";
	private static final int TIMEOUT_MSG = 1;

	private ServiceConnectionCB mCallback;
	private Context mContext;
	private boolean mIsVisible;
	private IVpnService mVpnService;
	private boolean mIsActivated;
	/**
	 * Starts true, so becoming visible before the first ready signal shows no connecting message;
	 * ServiceReadyCB clears it and nothing sets it back.
	 */
	private boolean mSuppressConnectMsg = true;

	private IServiceStateListener mServiceStateListener = new IServiceStateListener.Stub()
	{
		@Override
		public void ServiceShutdownCB(String shutdownMsg)
			throws RemoteException
		{
			// This arrives on a binder thread, so the teardown is posted to mHandler and runs
			// deactivate as a forced shutdown carrying the service's message.
			mHandler.post(
				new Runnable()
				{
					public void run()
					{
						deactivate(true, shutdownMsg);
					}
				});
		}
		
		
		@Override
		public void ServiceReadyCB() throws RemoteException
		{
			// Locks the manager itself, the same monitor the synchronized public methods use.
			synchronized (ServiceConnectionManager.this)
			{
				// the service is ready, so the connecting message no longer needs to be suppressed
				mSuppressConnectMsg = false;
				
				// onServiceConnected leaves the timer running, so the timeout covers the whole
				// wait until the service reports ready, not just the bind.
				stopTimer();
				if (mCallback != null)
					onServiceConnectedCB(mVpnService);
			}
		}
	};
	
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only TIMEOUT_MSG is acted on; any other message is ignored.
			if (TIMEOUT_MSG == msg.what)
			{
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "timeout waiting for service to bind");
				onBindTimeoutCB();
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	    	synchronized (this)
	    	{
	    		// The binder is stored before the service is ready, so GetService can return it
	    		// before OnServiceConnected has been called.
	    		mVpnService = IVpnService.Stub.asInterface(service);

	            // Register Service State Listener
	            try
	            {
	                // A false result is only logged; the timer keeps running, so without a later
	                // ready signal the bind ends in OnBindTimeout.
	                if (!mVpnService.RegisterServiceStateListener(mServiceStateListener))
	                {
	                     AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to register the service state listener, vpn service is probably shutting down");
	                }
	            }
	            catch (RemoteException e)
	            {
	                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in registering RegisterServiceShutdownListener", e);
	            }
	    	}
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {    	    	
	    	synchronized (this)
	    	{
		        mVpnService = null;
		        
		    	// The disconnect callback and the connecting message only go out when a callback
		    	// exists; the timer is stopped either way.
		    	if (mCallback != null)
		    	{
		    		onServiceDisconnectedCB();
		    		
	    			// call out right away so that users can see something on the screen right now
		    		if (mIsVisible)
		    			showConnectingMessageCB();
		    	}
		        
		        stopTimer();
	    	}
		}
	};

	public ServiceConnectionManager(ServiceConnectionCB cb)
	{
		mCallback = cb;
		// cb is dereferenced here, so a null callback throws NullPointerException at construction.
		mContext = cb.GetContext();
	}

	public synchronized void Shutdown(String message)
	{
		// With no binder, nothing is unbound and mIsActivated keeps its value.
		if (mVpnService == null)
		{
			AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "Shutdown: no VPNService");
		}
		else
		{
			try
			{
				mVpnService.ShutdownService(message);
			}
			catch (RemoteException e)
			{
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Shutdown: got exception during ShutdownService:", e);
			}
			
			mVpnService = null;

			mContext.unbindService(mServiceConnection);
			mIsActivated = false;
		}
	}
	
	private void deactivate(boolean isForcedShutdown, String shutdownMsg)
	{
		// The listener unregistration and the will-disconnect callback need a binder, while
		// unbinding depends only on mIsActivated, so a bound service that has not yet connected is
		// still unbound.
		if (mVpnService != null)
		{
            try
            {
            	mVpnService.UnregisterServiceStateListener(mServiceStateListener);
            }
            catch(RemoteException e)
            {
            	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException in unregistering RegisterServiceShutdownListener", e);
            }
            
    		onServiceWillDisconnectCB(mVpnService, isForcedShutdown, shutdownMsg);
		}
		if (mIsActivated)
		{
			mContext.unbindService(mServiceConnection);
		}

		mVpnService = null;
		stopTimer();
		mIsActivated = false;
	}

	private void startTimer()
	{
		// Removing any pending timeout first keeps at most one TIMEOUT_MSG queued, so every start
		// resets the full 20 seconds.
		stopTimer();
		mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, BIND_TIMEOUT_MILLISECONDS);
	}

	private void stopTimer()
	{
		mHandler.removeMessages(TIMEOUT_MSG);
	}

	public synchronized boolean Activate()
	{
		return Activate(false);
	}
	
	public synchronized boolean Activate(boolean disableNotifications)
	{
	    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "Activate");
	    
		boolean stat = false;

		if (mCallback == null)
		{
		    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected NULL ServiceConnectionCB");	
		}
		else
		{
    		// The action is the interface's fully qualified class name; the optional extra asks
    		// the service to disable its notifications.
    		Intent startIntent = new Intent(IVpnService.class.getName());
    		if (disableNotifications)
    		    startIntent.putExtra("com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS", disableNotifications);    		
    		// Android 5+ binds explicit intents only: the VPN app's service is looked up by the action.
    		ResolveInfo vpnApp = mContext.getPackageManager().resolveService(startIntent, 0);
    		if (vpnApp != null)
    			startIntent.setClassName(vpnApp.serviceInfo.packageName, vpnApp.serviceInfo.name);
    		// If no service resolves, bindService is never called and stat stays false.
    		stat = vpnApp != null && mContext.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    		if (!stat)
    		{
    			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "bindService failed");
    		}
    		else
    		{
    			// The timer and the activated flag are set only after bindService succeeds, so a
    			// failed Activate leaves nothing to undo.
    			startTimer();
    			mIsActivated = true;
    		}
		}

		return stat;
	}

	public synchronized void Deactivate()
	{
		// A voluntary deactivation: not forced, with an empty message.
		deactivate(false, "");
	}

	public synchronized void OnVisibilityChange(boolean isVisible)
	{
		mIsVisible = isVisible;
		
		if (mIsActivated)
		{
    		if (mIsVisible)
    		{
    			// Visible and activated but without a binder: the connecting message shows only
    			// after a first ready signal, and the timer restarts for another 20 seconds.
    			if (mVpnService == null)
    			{
        			// call out right away so that users can see something on the screen right now
        			if (!mSuppressConnectMsg)
        				showConnectingMessageCB();
        			
    	    		// if no BIND_TIMEOUT comes in, then it is possible that a connect message won't ever show up
    	    		startTimer();	
    			}
    		}
    		else
    		{
    			// Hiding stops the timer, so no timeout is reported while not visible.
    			stopTimer();	
    		}
		}
	}
	
	public synchronized IVpnService GetService()
	{
		return mVpnService;
	}
	
	public synchronized boolean IsVisible()
	{
		return mIsVisible;
	}
	
	/**
	 * Each ...CB helper catches any exception thrown by the callback, including a
	 * NullPointerException from a null mCallback, and only logs it, so callback errors never
	 * unwind into the binder or handler code.
	 */
	private void showConnectingMessageCB()
	{
	    try
	    {
			mCallback.ShowConnectingMessage();
	    }
	    catch (Exception e)
	    {
	        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception in ShowConnectingMessage", e);
	    }
	}
		
	private void onServiceDisconnectedCB()
	{
		try
		{
			mCallback.OnServiceDisconnected();
		}
		catch (Exception e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception in OnServiceDisconnected", e);
		}
	}
		
	private void onServiceWillDisconnectCB(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
	{
		try
		{
			mCallback.OnServiceWillDisconnect(mVpnService, isForcedShutdown, shutdownMsg);
		}
		catch (Exception e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception in OnServiceWillDisconnect", e);
		}
	}
		
	private void onServiceConnectedCB(IVpnService vpnService)
	{
		try
		{
			mCallback.OnServiceConnected(vpnService);
		}
		catch (Exception e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception in OnServiceConnected", e);
		}
	}
		
	private void onBindTimeoutCB()
	{
		try
		{
			mCallback.OnBindTimeout();
		}
		catch (Exception e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception in OnBindTimeout", e);
		}
	}
}
