/*
 * In its background step it prepares the sign-in screen: it resolves the profile row id, loads the
 * profile and a high-resolution logon branding image, and decides which credential fields to show.
 * The decision runs in order: offline validation first, then a shortcut for an already logged-in
 * profile that builds a result or launch intent, and otherwise a mapping from the gateway auth
 * mode or from intent extras. PIN modes are finally narrowed to numeric ones. Every result
 * accumulates in one ScreenLoadAsyncTaskOutState instance, which onPostExecute hands to the
 * callback, and the input AuthState is changed in place when its row id is resolved.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.ConnectivityUtils;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.monitor.Monitor;

public class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, ScreenLoadAsyncTask.ScreenLoadAsyncTaskOutState> {
	private static final Logger m_logger = Logger.getLogger("ScreenLoadAsyncTask");


	/**
	 * Receives the finished out state; onPostExecute calls it once per run.
	 */
	public interface ScreenLoadAsyncTaskCallbacks {
		void onScreenLoadComplete(ScreenLoadAsyncTask.ScreenLoadAsyncTaskOutState outstate);
	}

	/******* IN-OUT VARIABLES *************/
	private ScreenLoadAsyncTaskCallbacks m_callback;
	private Intent m_intent;
	private boolean isResetPin;
	private SignInActivity.AuthState inputState = null;


	/**
	 * Defaults stay in place for any step that is skipped or cut short by a
	 * DeliveryServicesException; for example, displayMode stays PASSCODE_ONLY and resultIntent
	 * stays null.
	 */
	public static class ScreenLoadAsyncTaskOutState {
		ProfileData m_profileData;
		int m_profileRowId;
		boolean m_doOfflineValidation = false;
		Bitmap m_bitmap = null;
		SignInActivity.DisplayMode m_displayMode = SignInActivity.DisplayMode.PASSCODE_ONLY;
		boolean bResetPin = false;
		/**
		 * Set only on the branch where the profile is already logged in.
		 */
		Intent resultIntent = null;
	}

	/******* INTERNAL VARIABLES *************/
	private ScreenLoadAsyncTaskOutState outState = new ScreenLoadAsyncTaskOutState();

	/**
	 * We have to keep uiCallback, otherwise the superclass can't hold the callback interface
	 */
	protected ScreenLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context context, ScreenLoadAsyncTaskCallbacks callback, boolean resetPin, Intent intent, SignInActivity.AuthState inputState) {
		// inputState must be non-null here, since its gateway is read before any field is
		// assigned.
		super(
				uiActivityCallback,
				context,
						new AuthCustomArgs(false, inputState.m_AGToAuthenticateTo));
		m_callback = callback;
		m_intent = intent;
		this.isResetPin = resetPin;
		this.inputState = inputState;

	}

	/**
	 * Loads the profile and branding image and computes the display mode
	 * (passcode, PIN or password) for the sign-in screen.
	 */
	@Override
	protected ScreenLoadAsyncTaskOutState doInBackground(Void... params) {
		m_logger.i("ScreenLoadAsyncTask doInBackground");

		DSClientExecutionContext executionContext = getExecutionContext();
		Context applicationContext = executionContext.getApplicationContext();
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(applicationContext);
		try {
			boolean checkAuthType = false;
			ProfileData profileData = null;

			// The row id is looked up from the calling package only when none was passed and a
			// package name is present; the result is written back into inputState, so later steps
			// and the caller see it.
			if (inputState.m_profilerowId == -1 &&
					!TextUtils.isEmpty(inputState.m_CallingPackage))
			{
				inputState.m_profilerowId = MAMDBHelper.getProfileId(helper, applicationContext.getPackageManager(), inputState.m_CallingPackage);
			}

			// The image is read only when the caller supplied no bitmap; in that case, and when no
			// image is stored, outState.m_bitmap stays null.
			if(inputState.m_bitmap==null){
				byte[] imgData = BrandingResourceHelper.getBrandingImage(helper, BrandingResourceHelper.ImageType.LogonHighRes, inputState.m_profilerowId);
				if(imgData!=null)
					outState.m_bitmap = BitmapFactory.decodeByteArray(imgData,0,imgData.length);
			}

			// checkAuthType is false at this point, so the profile is always loaded.
			if(!checkAuthType){
				profileData = ProfileManager.getProfile(helper, inputState.m_profilerowId); // by this time we have the profileRowId set
			}

			boolean isOfflinePasswordFlagEnabled = profileData.m_account.isOfflinePasswordFlagEnabled();
			boolean isOfflinePasswordPresent = profileData.isOfflinePasswordSaved();
			boolean isADPasswordCachingFlagEnabled = profileData.m_account.isPasswordCachingFlagEnabled();
			boolean isADPasswordCached = profileData.isADPasswordSaved();
			boolean doPinCreation = false;


			// Offline password(PIN) flag is enabled and offline password is not cached
			if(isOfflinePasswordFlagEnabled && !isOfflinePasswordPresent ){
				// Pending PIN creation rules out offline validation below.
				doPinCreation = true;
			}

			m_logger.i("isWorxPinFlagEnabled = "+isOfflinePasswordFlagEnabled);
			m_logger.i("isWorxPinPresent = "+isOfflinePasswordPresent);
			m_logger.i("isADPasswordCachingFlagEnabled = "+isADPasswordCachingFlagEnabled);
			m_logger.i("isADPasswordCached = "+isADPasswordCached);
			m_logger.i("m_AuthenticationType = "+inputState.m_currentAuthenticationType);

			// Do offline validation when m_currentAuthenticationType is OFFLINE_ONLY or m_currentAuthenticationType is AUTOMATIC and Network
			// is NOT available
			outState.m_doOfflineValidation = !doPinCreation &&
					(inputState.m_currentAuthenticationType != SignInActivity.SignInMode.ONLINE_ONLY) &&
					((inputState.m_currentAuthenticationType == SignInActivity.SignInMode.OFFLINE_ONLY) || !Utils.isNetworkAvailable(applicationContext));

			m_logger.i("m_doOfflineValidation = "+outState.m_doOfflineValidation);

			// Offline checks ask for the PIN when that flag is on and for the AD password
			// otherwise.
			if(outState.m_doOfflineValidation){
				outState.m_displayMode  = isOfflinePasswordFlagEnabled ? SignInActivity.DisplayMode.PIN_ONLY:
					SignInActivity.DisplayMode.PASSWORD_ONLY;
			}
			// If we're logged in, we shouldn't be on SignIn screen.
			else if (profileData.isLoggedIn() &&
					(profileData.m_agInfo == null ||
					ProfileHelper.isLoggedOnToPrefferedAG(profileData, inputState.m_AGToAuthenticateTo)))
			{
				//return result if applicable to calling application
				if (inputState.m_ReturnResult) {
					// An offline-only request from a named calling package gets a result intent
					// for that package with a successful offline result; any other return request
					// gets the generic success intent carrying the attempt count.
					if (inputState.m_requestedAuthenticationType == SignInActivity.SignInMode.OFFLINE_ONLY &&
							!TextUtils.isEmpty(inputState.m_CallingPackage))
					{
						// Construct the Intent use to return back auth status to the calling application, supports AppWrapping
						outState.resultIntent = MAMDBHelper.getOfflineAuthResultIntent(applicationContext, inputState.m_CallingPackage, inputState.m_profilerowId,
								helper, MAMAppInfo.AuthResult.SUCCESSFUL,false);

					}else{
						outState.resultIntent = SignInActivity.getResultIntent(AsyncTaskStatus.StatusSuccess, inputState.m_NumberOfAttemptsDone);
					}
				} else {
					outState.resultIntent = LaunchIntentClient.getLaunchIntent(applicationContext, null);
				}
			}
			else {
				/*
				 * switch gateway if user changed gateway
				 */
				if(profileData.m_agInfo != null && !profileData.isConfiguredToGateway(executionContext, inputState.m_AGToAuthenticateTo)){
					// Only profiles that have gateway info are moved to the requested gateway.
					m_logger.i("switching to gateway "+ inputState.m_AGToAuthenticateTo);
					ProfileHelper.switchToGateway(executionContext, profileData, inputState.m_AGToAuthenticateTo);
				}
				/**
				 * detect internal network
				 */
				try {
					// Detection is tried only with a network connection; a failure is logged and
					// the load goes on with whatever location the profile reports below.
					if (ConnectivityUtils.isNetworkConnected(Monitor.getAppContext()))
					{
						ProfileController profileController = ProfileController.getInstance(applicationContext, inputState.m_profilerowId);
						profileController.doOperation(executionContext,
								ProfileController.ProfileOperation.DetectNetworkLocation);
					}
				} catch (DeliveryServicesException e) {
					m_logger.w("ScreenLoadAsyncTask doInBackground", e); // just log
				}

				NetworkLocationDiscoveryUtil.NetworkLocation networkLocation = profileData.getNetworkLocation(getExecutionContext().getApplicationContext());
				m_logger.i("Network location is "+networkLocation);

				// Authentication required
				boolean canGetADPasswordFromPIN =  isADPasswordCachingFlagEnabled && isADPasswordCached &&
						isOfflinePasswordFlagEnabled && isOfflinePasswordPresent;
				// canGetADPasswordFromPIN needs all four flags: both caching flags on and both
				// secrets saved. The gateway auth mode decides only when the profile has gateway
				// info and the location is not Inside; otherwise the intent extras decide.
				if (profileData.m_agInfo != null &&
						networkLocation != NetworkLocationDiscoveryUtil.NetworkLocation.Inside)
				{
					// map the gateway auth mode to the fields shown on the sign-in screen
					switch(profileData.m_agInfo.getAgAuthMode()){
					// Example: mode 3 gives PIN_AND_PASSCODE when canGetADPasswordFromPIN is true
					// and PASSWORD_AND_PASSCODE when it is false.
					case 1:
						outState.m_displayMode = canGetADPasswordFromPIN ? SignInActivity.DisplayMode.PIN_ONLY:SignInActivity.DisplayMode.PASSWORD_ONLY;
						break;
					case 2:
						outState.m_displayMode = SignInActivity.DisplayMode.PASSCODE_ONLY;
						break;
					case 3:
						outState.m_displayMode = canGetADPasswordFromPIN ? SignInActivity.DisplayMode.PIN_AND_PASSCODE:SignInActivity.DisplayMode.PASSWORD_AND_PASSCODE;
						break;
					case 4:
						outState.m_displayMode = SignInActivity.DisplayMode.PIN_ONLY;
						break;
					case 5:
						outState.m_displayMode = canGetADPasswordFromPIN  ? SignInActivity.DisplayMode.PIN_ONLY:SignInActivity.DisplayMode.PASSWORD_ONLY;
						break;
					case 6:
						outState.m_displayMode = isOfflinePasswordFlagEnabled ? SignInActivity.DisplayMode.PIN_AND_PASSCODE:SignInActivity.DisplayMode.PASSCODE_ONLY;
						break;
					// Any other mode leaves displayMode at its PASSCODE_ONLY default, since
					// nothing earlier on this path assigned it.
					default:
						break;
					}
					m_logger.i("authMode = " + profileData.m_agInfo.toString()+", displayMode = "+outState.m_displayMode);
				}
				else{
					// We are not connecting through tunnel.
					boolean isSFPasswordRequired = m_intent.getBooleanExtra("sfPasswordRequired", true);
					boolean isSFTokenRequired = m_intent.getBooleanExtra("sfTokenRequired", false);
					if (isSFTokenRequired && isSFPasswordRequired) {
						outState.m_displayMode = canGetADPasswordFromPIN ? SignInActivity.DisplayMode.PIN_AND_PASSCODE: SignInActivity.DisplayMode.PASSWORD_AND_PASSCODE;
					} else {
						outState.m_displayMode = canGetADPasswordFromPIN ? SignInActivity.DisplayMode.PIN_ONLY:SignInActivity.DisplayMode.PASSWORD_ONLY;
					}
					m_logger.i("isSFPasswordRequired = "+isSFPasswordRequired+", isSFTokenRequired = "+isSFTokenRequired+", displayMode = "+outState.m_displayMode);
				}
			}

			// Runs after every branch. Example: PIN_AND_PASSCODE under numeric offline-password
			// rules becomes NUMERIC_PIN_AND_PASSCODE, while the logged-in branch keeps
			// PASSCODE_ONLY and is left alone.
			if ((outState.m_displayMode == SignInActivity.DisplayMode.PIN_ONLY || outState.m_displayMode == SignInActivity.DisplayMode.PIN_AND_PASSCODE)
					&& profileData.getOfflinePasswordRules().isOfflinePasswordNumeric()) {
				if (outState.m_displayMode == SignInActivity.DisplayMode.PIN_ONLY)
					outState.m_displayMode = SignInActivity.DisplayMode.NUMERIC_PIN_ONLY;
				else if (outState.m_displayMode == SignInActivity.DisplayMode.PIN_AND_PASSCODE)
					outState.m_displayMode = SignInActivity.DisplayMode.NUMERIC_PIN_AND_PASSCODE;

			}

			outState.bResetPin = this.isResetPin;

			// fill out state object
			outState.m_profileData = profileData;
			// The row id may have been resolved above from the calling package.
			outState.m_profileRowId = inputState.m_profilerowId;

			m_logger.i("displayMode = "+outState.m_displayMode);
		} catch (DeliveryServicesException e) {
			// The partly filled outState is still returned, with profileData null and profileRowId
			// 0, since both are set only at the end of the try block.
			m_logger.w("ScreenLoadAsyncTask doInBackground", e);
		}
		return outState;
	}

	@Override
	protected void onPostExecute(ScreenLoadAsyncTaskOutState out) {
		m_logger.i("ScreenLoadAsyncTask onPostExecute");
		// The same outState instance is delivered whether or not a DeliveryServicesException cut
		// the background work short.
		m_callback.onScreenLoadComplete(out);
	}
}
