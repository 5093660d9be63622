package com.pelvaro.work.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AppStore;

public class AppsGridHandler
{
	private static final Logger logger = Logger.getLogger(AppsGridHandler.class.getSimpleName());
	private GridView m_gridView;
	private Context m_context;
	private int m_profileRowId;

	/**
	 * A tap launches the app unless the tile's isDownloading flag is on; in that case it only
	 * logs.
	 */
	private AdapterView.OnItemClickListener m_itemOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder)view.getTag();
			if (!holder.isDownloading)
			{
				 launchApp(holder.appRowId, holder.profileRowId);
			}
			else
			{
				logger.w("Install is still pending for app "+holder.packageName);
			}
		}
	};
	
	public AppsGridHandler(GridView gridView, Context context, int profileRowId)
	{
		m_profileRowId = profileRowId;
		m_gridView = gridView;
		m_gridView.setOnItemClickListener(m_itemOnClickListener);
		m_context = context;
	}
	
	public void onCreateContextMenu(MenuInflater menuInflater, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		if (info != null)
		{
			// Adapter positions become child indexes by subtracting the first visible position. A
			// tile scrolled out of view gives null, and no menu is shown.
			View selectedView = m_gridView.getChildAt(info.position - m_gridView.getFirstVisiblePosition());
			if (selectedView != null)
			{
				AppsGridAdapter.ViewHolder viewHolder = (AppsGridAdapter.ViewHolder)selectedView.getTag();
				// The menu appears only for real app tiles; the store tile, with its -1 ids, and
				// untagged views get none.
				if (viewHolder != null && viewHolder.appRowId != -1 && viewHolder.profileRowId != -1)
				{
					menuInflater.inflate(R.menu.app_launcher_menu, menu);
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bResult = false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (info != null)
		{
			bResult = onContextItemSelected(item.getItemId(), info.position);
		}
		
		return bResult;
	}
	
	/**
	 * Maps the position to a visible child the same way as the menu setup. The value returned is
	 * false whichever item ran.
	 */
	public boolean onContextItemSelected(int menuItemSelected, int position)
	{
		boolean bResult = false;
		
		View selectedView = m_gridView.getChildAt(position - m_gridView.getFirstVisiblePosition());
		
		if (selectedView != null)
		{
			AppsGridAdapter.ViewHolder viewHolder = (AppsGridAdapter.ViewHolder)selectedView.getTag();
			
			if (viewHolder != null)
			{
		        switch (menuItemSelected) {
		        case R.id.openApplication:
					launchApp(viewHolder.appRowId, viewHolder.profileRowId);
		            break;
		        case R.id.createShortcut:
					TellelinHelper.repopulateShortcut(m_context, viewHolder.appName.getText().toString(), viewHolder.appRowId, viewHolder.profileRowId);
		            break;
		        case R.id.removeFromWorkspace:
		        	// Required apps get a toast and are not removed.
		        	if (viewHolder.isRequiredApp)
		        	{
						Toast.makeText(m_context, m_context.getResources().getString(R.string.strCannotRemoveRequiredApp),
										Toast.LENGTH_SHORT).show();
		        	}
		        	else
		        	{
		        		removeApp(viewHolder.appRowId, viewHolder.profileRowId);
		        	}
		            break;
		        }			
			}
		}
		
		return bResult;
	}
	
	private Uri launchApp(int appRowId, int profileRowId)
	{
		Uri appLaunchUri = null;
		// For the store tile, MDM servers use the store URL from AppStore unless the MAM account
		// is missing; other servers go through the web store URI. Only the web-store path returns
		// a URI; the MDM path returns null.
		if ((appRowId == -1) && (profileRowId == -1)) {

			if(WorkUtils.getServerType(m_context) == ServerType.MDM_TYPE) {
				
				if(WorkUtils.isMAMAccountMissing(m_context)) {					
					storeNotAvailable();
				} else {					
					launchMDMStore();				
				}
				
			} else {
				
				appLaunchUri = launchWebStore();
			}
			
		} else {

			Uri.Builder appLaunchUriBuilder  = new Uri.Builder();
			appLaunchUriBuilder.scheme("com.pelvaro.meatwork").authority("AppMgmt").appendPath("AppLaunch");
			appLaunchUriBuilder.appendQueryParameter("profileId", Integer.toString(profileRowId));
			appLaunchUriBuilder.appendQueryParameter("appRowId", Integer.toString(appRowId));
			
			appLaunchUri = appLaunchUriBuilder.build();
			
			Intent launchintent = new Intent();
			launchintent.setData(appLaunchUri);
			launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			m_context.startActivity(launchintent);
		}
		
		return appLaunchUri;
	}
	
	/**
	 * Builds the same URI shape as launchApp, but with path AppUnInstall, and starts the activity
	 * that handles it.
	 */
	private Uri removeApp(int appRowId, int profileRowId)
	{
		Uri.Builder appUninstallIntentBuilder  = new Uri.Builder();
		appUninstallIntentBuilder.scheme("com.pelvaro.meatwork").authority("AppMgmt").appendPath("AppUnInstall");
		appUninstallIntentBuilder.appendQueryParameter("profileId", Integer.toString(profileRowId));
		appUninstallIntentBuilder.appendQueryParameter("appRowId", Integer.toString(appRowId));
		Uri appUnInstallUri = appUninstallIntentBuilder.build();
		
		Intent launchintent = new Intent();
		launchintent.setData(appUnInstallUri);
		launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		m_context.startActivity(launchintent);
		
		return appUnInstallUri;
	}
	
	private void launchMDMStore() {
		
		String appStoreUrl = AppStore.getUrl(m_context);
		
		if(appStoreUrl == null) {

			// The dialog is indeterminate and not cancelable, so it stays up until the worker
			// dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(m_context, null,
					m_context.getString(R.string.waitPolicyUpdate), true, false);
			
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					// Up to 100 checks, 200 ms apart (about 20 seconds), stopping early once
					// AppStore returns a URL.
					for (int count = 0; count < 100; count++) {

						// keep checking every 200ms.
						SHTP.Sleep(200);

						String appStoreUrl = AppStore.getUrl(m_context);
						if (appStoreUrl != null) {
							break;
						}
					}
					
					// Runs whether or not the URL arrived. With silently set, a missing URL shows
					// no toast from this worker thread.
					openMDMStoreUrl(true);
					
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {

						// Any exception from dismiss is logged and otherwise ignored.
						logger.w("Policy update dialog", ex);
					}
				}
			});

			t.start();
			return;
		}
		
		openMDMStoreUrl(false);
	}
	
	/**
	 * Re-reads the URL and opens it with ACTION_VIEW only if some activity can handle the intent.
	 * Returns whether startActivity succeeded, and shows the store-unavailable toast on failure
	 * unless silently is set.
	 */
	private boolean openMDMStoreUrl(boolean silently) {
		
		String appStoreUrl = AppStore.getUrl(m_context);
		boolean isSuccess = false;
		
		if(appStoreUrl != null) {
			 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(appStoreUrl));
			
			if (PackageManagerUtils.isIntentCallable(m_context, intent)) {
				try {
					m_context.startActivity(intent);
					isSuccess = true;
					
				} catch (Exception e) {
					
					Logger.e("view", appStoreUrl, e);
				}
			}
		}
		
		if(!isSuccess && !silently) {
			storeNotAvailable();
		}
		
		return isSuccess;
	}
	
	private void storeNotAvailable() {
		
		Toast.makeText(m_context, m_context.getResources().getString(R.string.webStoreNotAvailable),
									Toast.LENGTH_SHORT).show();		
	}
	
	private Uri launchWebStore()
	{
		Uri.Builder appLaunchUriBuilder  = new Uri.Builder();
		appLaunchUriBuilder.scheme("com.pelvaro.meatwork").authority("AppMgmt").appendPath("LaunchWebStore");
		// Uses the profile id given to the constructor, because the store tile carries -1.
		appLaunchUriBuilder.appendQueryParameter("profileId", Integer.toString(m_profileRowId));
		Uri appLaunchUri = appLaunchUriBuilder.build();				
		
		Intent launchintent = new Intent();
		launchintent.setData(appLaunchUri);
		launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// If starting the activity throws, the user sees a toast and the method returns null
		// instead of the URI.
		try {
			m_context.startActivity(launchintent);
		} catch (Exception e) {
			storeNotAvailable();
			appLaunchUri = null;
		}
		
		return appLaunchUri;		
	}
}
