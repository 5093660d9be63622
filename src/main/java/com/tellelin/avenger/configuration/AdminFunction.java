package com.tellelin.avenger.configuration;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.compatibility.Honeycomb;
import com.tellelin.avenger.enroll.EnrollClient;
import com.tellelin.avenger.htcmdm.HTCMDMResultsUtil;

import java.util.concurrent.TimeUnit;

/**
 * Device-admin receiver for the agent. It routes one vendor result broadcast aside and reacts to
 * the disable, password-expiry and work-profile-provisioning callbacks.
 */
public class AdminFunction extends DeviceAdminReceiver
{
	private static final Logger logger = Logger.getLogger( "AdminFunction" );

	/**
	 * handler for receiving various intents sent from the system.
	 * 
	 * @param context The Context in which the receiver is running.
	 * @param intent The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The vendor DPM error-status broadcast goes to HTCMDMResultsUtil. Every other action
		// takes the normal DeviceAdminReceiver dispatch.
		logger.d( "Intent action " + action);
		//HTC MDM Admin Result code
		if( action.equals( "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS"))
			HTCMDMResultsUtil.onResult( context, intent, logger );
		else
			super.onReceive( context, intent );
	}

	/**
	 * Called when the user requests disabling the admin component. The return
	 * value will be shown to the user while disabling, this is your chance to
	 * provide some description of what they are turning off.
	 */
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		return context.getString(R.string.text_admin_optional);
	}
	
	/**
	 * Called when device admin's password is about to expire. @param context: The context in which the receiver is running.
	 */
	@Override
	public void onPasswordExpiring(Context context, Intent intent) {

		// API 11 is the lowest level on which the Honeycomb helper is called.
		if(Util.SDK_VERSION>=11)
			Honeycomb.onPasswordExpiring(context, intent);
	}
	
	@Override
	public void onDisabled(Context context, Intent intent){
		try {
			// Any failure is caught here so that a policy refresh error never escapes the disable
			// callback.
			TellelinHelper.safeRefreshMDMPolicies( context );
		}
		catch( Exception e )
		{}
		
	}
	@TargetApi( 21 )
	@Override
	public void onProfileProvisioningComplete(Context context, Intent intent)
	{
		// The flag is stored first, so isWorkProfileProvisioned already reads true if a later step
		// here throws.
		AdminUtil.setWorkProfileProvisioned( context , true );
		DevicePolicyManager manager = ( DevicePolicyManager ) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
		manager.enableSystemApp(AndroidWorkProvider.getComponentName(context), "com.android.chrome");
		// Enabling the profile will give launcher access to the profile, but
		// will not actually launch the app.
		Bundle extras = intent.getExtras();
		manager.setProfileEnabled( AndroidWorkProvider.getComponentName(context) );
		
		// The provisioning extras are forwarded to LauncherActivity. When the broadcast carried
		// none, the activity starts without extras.
		Intent activityIntent = new Intent( context, LauncherActivity.class);
		if( extras != null )
			activityIntent.putExtras( extras );
		
		// Starting an activity from a receiver context needs a new task
		activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( activityIntent );
	}

	
	/**
	 * This activity shows a spinner. When command is ADMIN_ENABLE, it asks the system to activate
	 * AdminFunction, then enrolls or wipes depending on the outcome.
	 */
	public static class Controller extends UICallbackActivity
	{
		private static final int RESULT_ENABLE = 1;
		private ComponentName mDeviceAdmin;
		/**
		 * 2 = admin on
		 * 3 = admin off
		 */
		public static int command = -1;
		public static final int ADMIN_DISABLE = 3;
		public static final int ADMIN_ENABLE = 2;
		private static String upn;
		private static String password;
		private static String token; 
		private static String pin;
		static long lastSilentActivationTimestamp = 0;
		static Logger logger = Logger.getLogger( "AdminFunction" );
		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			logger.d("onCreate AdminFunction");
			
			setContentView(R.layout.progress_dialog);
			((TextView)findViewById(R.id.progress_dialog_text)).setText(R.string.pleaseWaitOnly);
			AnimationDrawable frameAnimation = (AnimationDrawable) findViewById(R.id.progress_spinner).getBackground();

			frameAnimation.start();
			
			ctx = this;
			
			mDeviceAdmin = new ComponentName(this, AdminFunction.class);
			// The credentials are kept in static fields so the enroll thread can still read them
			// after the result arrives. Without extras, values from an earlier launch stay in
			// place.
			Bundle inBundle = getIntent().getExtras();
			if(inBundle!=null) {
				upn = inBundle.getString("Upn");
				password = inBundle.getString("Password");
				token = inBundle.getString("Token");
				pin = inBundle.getString("Pin");
			}
			// Any other command value leaves the activity showing only the spinner.
			if(command==ADMIN_ENABLE) {
				adminOn();
			}
		}

		private void adminOn() {		
			logger.d("start adminOn");
			final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.text_admin_additional));
			// nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the
			// one-second window.
			final long currentTime = System.nanoTime();
			// Request silent activation at most once per second
			if (currentTime - lastSilentActivationTimestamp > TimeUnit.SECONDS.toNanos(1)) 
			{
				intent.putExtra( "amazon.app.extra.SILENT_ACTIVATION",true);
				lastSilentActivationTimestamp = currentTime;
			}
			// RESULT_ENABLE is the request code that onActivityResult matches on, not a result
			// code.
			startActivityForResult(intent, RESULT_ENABLE);
		}

		private Context ctx = null;
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) 
			{
				case RESULT_ENABLE:
					boolean registerWithWH = false;
					
					// When the admin is not active, enrollment still proceeds only if MDM
					// enrollment is not required, an app URL is set, shared-device status is 0,
					// and no MAM account exists for that URL. Otherwise a selective wipe follows.
					if( AdminUtil.isAdminActive( ctx, logger ) == false )
					{
						registerWithWH = !WorkUtils.isMDMEnrollRequired( ctx ) && !TextUtils.isEmpty( WorkUtils.getAppCURL( ctx ) ) &&
								SharedDevice.getStatus( ctx ) == 0 &&
								!MAMHelper.isMAMAccountPresentWithAddress( ctx, WorkUtils.getAppCURL( ctx ) );
					}
					else
						registerWithWH = true;
					
					if( registerWithWH )
					{
						// postEnroll runs off the UI thread. This branch does not finish the
						// activity, unlike the wipe branch.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								EnrollClient.postEnroll( Controller.this, upn, password, token, pin );
							}
						});
						
						t.start();
					}
					else
					{
						EMMProvider EMMObject = EMMProviderFactory.getEMMType( this );
						EMMObject.selectiveWipe( KernelService.shtp, this, true );
						
						finish();
					}

	            break;
			}
		}
	}
}
