/*
 * Launches the platform package installer for an APK whose path, package name, display name and
 * icon arrive as intent extras, then handles the installer's result. onCreate either starts the
 * install or finishes at once. The shared flag in the "PACKAGE_BROADCAST" preferences, together
 * with the saved m_installPending state, makes sure that only one launch happens per pending
 * install. onActivityResult sets the flag again and then takes one of two paths: it records a
 * successful install in the database, or it cleans up the installer entry. Either way it shows a
 * dialog, and pressing OK in that dialog finishes the activity.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.FileUtils;
import com.pelvaro.work.util.versionspecific.ICSHelper;
import com.tellelin.avenger.R;

import java.io.File;

public class MAMUpgrade extends Activity {
	private static final Logger m_logger = Logger
			.getLogger(MAMUpgrade.class);
	private String m_pkgName = new String();
	/**
	 * Static, so InstallerDialog can read it without an instance; it holds the value from the last
	 * onCreate that launched or is awaiting an install.
	 */
	private static String mAppName = new String();
	/**
	 * Icon for InstallerDialog. When it is null, the app's own R.drawable.icon is used instead.
	 */
	private static Bitmap mAppIcon;
	/**
	 * Keys of the intent extras read in onCreate. Only BUNDLE_APKFILEPATH is checked; without it
	 * the activity logs and finishes.
	 */
	public static final String BUNDLE_PKGNAME = "pkgname";
	public static final String BUNDLE_ICON = "icon";
	public static final String BUNDLE_APPNAME = "appName";
	public static final String BUNDLE_APKFILEPATH = "apkFile";
	private AndroidDatabaseHelper mDb;
	private SharedPreferences sharedPref;
	private String strapkfilepath;
	private static final String STATE_INSTALL_PENDING = "installPending";
	/**
	 * True from the installer launch until onActivityResult. onSaveInstanceState stores it, so a
	 * recreated activity keeps waiting instead of launching a second installer.
	 */
	private boolean m_installPending;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.mam_logon);
		// Set before any branch, so onDestroy can always close it, even when onCreate finishes
		// straight away.
		mDb = AndroidDatabaseHelper.getHelper(this);
		Bundle extras = getIntent().getExtras();
		strapkfilepath = extras.getString(BUNDLE_APKFILEPATH);
		if(strapkfilepath != null)
		{
			File fileapk = new File(strapkfilepath);
			m_pkgName = extras.getString(BUNDLE_PKGNAME);
			// "PACKAGE_UPGRADE" defaults to true and is cleared once the installer is launched, so
			// another request's onCreate before the result arrives takes the else branch and
			// finishes instead of launching a second install.
			sharedPref = getSharedPreferences("PACKAGE_BROADCAST",0);
			if(savedInstanceState != null && savedInstanceState.getBoolean(STATE_INSTALL_PENDING))
			{
				// Recreated while the installer is showing: keep waiting for its result.
				m_installPending = true;
				mAppIcon = extras.getParcelable(BUNDLE_ICON);
				mAppName = extras.getString(BUNDLE_APPNAME);
			}
			else if(fileapk.exists() && sharedPref.getBoolean("PACKAGE_UPGRADE", true))
			{
				// Reached only when the APK file exists and no other install is outstanding. If
				// the file is missing or the flag is false, the else branch finishes the activity.
				mAppIcon = extras.getParcelable(BUNDLE_ICON);
				mAppName = extras.getString(BUNDLE_APPNAME);
				// The request code 1004 must match the check in onActivityResult. Any other code
				// is logged there and the activity finishes without a dialog.
				ICSHelper.launchInstaller(this,fileapk,m_pkgName,1004);
				m_installPending = true;
				SharedPreferences.Editor shareEditor = sharedPref.edit();
				shareEditor.putBoolean("PACKAGE_UPGRADE", false);
				// commit writes synchronously, so the flag is stored before another instance's
				// onCreate can read it.
				shareEditor.commit();
			}
			else
			{
				m_logger.e("APk File Not found");
				this.finish();
			}
		}
		else
		{
			m_logger.e("APk File path null");
			this.finish();
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The flag is reset before the request code is checked, so any result, even an unexpected
		// code, allows later installs.
		m_installPending = false;
		SharedPreferences.Editor shareEditor = sharedPref.edit();
		shareEditor.putBoolean("PACKAGE_UPGRADE", true);
		shareEditor.commit();
		if(requestCode == 1004)
		{
			if(resultCode == RESULT_OK){
				m_logger.d("Upgrade onActivityResultInstall Successful");
				// On success the app's database record is updated. The installer entry and its
				// files are not deleted on this path.
				MAMDBHelper.AppUpdateOnInstallSuccess(m_pkgName,this);
				InstallerDialog(this,getResources().getString(R.string.mam_install_success));
			}
			else if (resultCode == RESULT_CANCELED){
				m_logger.d("Upgrade onActivityResultInstall cancelled");
				handleMAMInstallerEntry();
				InstallerDialog(this,getResources().getString(R.string.mam_install_cancelled));
			}
			else if(resultCode == Activity.RESULT_FIRST_USER){
				m_logger.d("Upgrade onActivityResultInstall failed -user defined");
				handleMAMInstallerEntry();
				InstallerDialog(this,getResources().getString(R.string.mam_install_failed));
			}
			else {
				m_logger.d("Upgrade onActivityResultInstall Failed");
				handleMAMInstallerEntry();
				InstallerDialog(this,getResources().getString(R.string.mam_install_failed));
			}
		}
		else
		{
			m_logger.e("Request Code not found");
			this.finish();
		}

	}
	/**
	 * Static, so it can be shown for any activity. It takes its title and icon from the static
	 * fields set by the last onCreate. It is not cancelable, so the only way out is OK, which
	 * dismisses the dialog and finishes the given activity.
	 */
	public static void InstallerDialog(final Activity activity,String strMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if(mAppIcon == null)
			builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
		else
			builder.setIcon(new BitmapDrawable(activity.getResources(),mAppIcon));

		builder.setTitle(mAppName);
		builder.setMessage(strMsg).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						activity.finish();
					}
				}).create();

		builder.show();	    	
	}
	/**
	 * Cleanup after a cancelled or failed install. It deletes the temp file and APK recorded in
	 * the first installer row for m_pkgName, removes that row, then notifies DummyPNAgentCore. The
	 * row deletion and the notification run even when the cursor is null or empty.
	 */
	public void handleMAMInstallerEntry() {

		Cursor installerCursor = MamAppInstallHelper.getMAMInstallerCursor(mDb, m_pkgName);
		if (installerCursor != null) {
			if (installerCursor.moveToFirst()) {
				String tmpFilePath = installerCursor.getString(installerCursor.getColumnIndex("mamTmpFilePath"));
				String strapkName = installerCursor.getString(installerCursor.getColumnIndex("mamapkPath"));
				FileUtils.deleteFiles(tmpFilePath,strapkName);
			}
			installerCursor.close();
		}
		MamAppInstallHelper.deleteAppMAMInstallerEntry(mDb, m_pkgName);
		DummyPNAgentCore.PackageInstallFailure();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Together with the check in onCreate, this stops a recreated activity from launching the
		// installer again.
		outState.putBoolean(STATE_INSTALL_PENDING, m_installPending);
	}

	@Override
	protected void onDestroy() {
		mDb.close();
		super.onDestroy();
	}
}
