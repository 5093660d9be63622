/*
 * Receives HTC device-admin broadcasts. Only for the DPM_ERROR_STATUS action does it map the
 * ERROR_CODE extra to a result call on the executor from HtcMdmExecutorLoader.load. It uses the
 * same code-to-method mapping as HTCMDMResultsUtil.onResult, with an explicit default that ignores
 * unknown codes. Any Exception is swallowed, even one raised by the logger in the handler, so none
 * leaves onReceive.
 */
package com.tellelin.avenger.htcmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;

public class HtcMdmResultsReceiver extends BroadcastReceiver
{
    public Logger logger = Logger.getLogger("NFW_HTCMDM_Receiver");
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
		try
		{
			// getStackTrace()[0] of a freshly created exception is the frame where it was built,
			// so this logs onReceive's own class, method and source position.
			logger.d("onReceive() stack trace:  " + new Exception("Debug Tracing").getStackTrace()[0].toString());
			String intentString = intent.getAction();  // getAction(): "Return the general action associated with the Intent."
			logger.i("onReceive() got intent string [" + intentString + "]");
			// Other actions are only logged by the line above.
			if (intentString.equals("com.htc.app.admin.dpm.action.DPM_ERROR_STATUS"))
			{
				int resultCode = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);
				logger.i("onReceive() got result code [" + resultCode + "]");
				// The first call may run the loader's one-time setup. A null result means no
				// usable executor, and the code is only logged.
				IZpHtcMdmExecutor exec = HtcMdmExecutorLoader.load(context);
				if (exec == null)
				{
					logger.i("onReceive() will not handle result, ZpHtcMdmExecutor instance is not available");
				}
				else
				{
					// Negative failure codes come first, and each passes a null payload where the
					// result method takes one. Success codes follow and read their payload.
					// Example: -400 calls result_getVpnInfoByConfigId(-400, null), while 7 reads
					// VPN_INFO first and passes it on.
					switch (resultCode)
					{
					case -411:
					case -401:
						logger.e("onReceive() got vpn-pptp-low-add error code [" + resultCode + "]");
						exec.result_vpnAddLow(resultCode);
						break;
					case -400:
						logger.e("onReceive() got vpn-get-by-config-id failure code [" + resultCode + "]");
						exec.result_getVpnInfoByConfigId(resultCode, null);
						break;
					case -203:
						logger.e("onReceive() got exchange-active-sync-acct-delete-failure code [" + resultCode + "]");
						exec.result_easAccountDelete(resultCode);
						break;
					case -202:
					case -201:
						logger.e("onReceive() got exchange-active-sync-acct-add-failure code [" + resultCode + "]");
						exec.result_easAccountAdd(resultCode);
						break;
					case -103:
					case -101:
					case -100:
						logger.e("onReceive() got wipe-all-sd-card-failure code [" + resultCode + "]");
						exec.result_wipeAllSdCards(resultCode, null);
						break;
					case 0:
						{
							String partition = null;
							// Guarded separately, so a failed read still reports the wipe, with
							// partition null.
							try
							{
								partition = intent.getStringExtra("com.htc.app.admin.dpm.extra.STORAGE_PATH");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving partition during wipe-all-sd-card-success");
								logger.e("", e);
							}
							logger.i("onReceive() got wipe-all-sd-card-success code [" + resultCode + "], partition [" + partition + "]");
							exec.result_wipeAllSdCards(resultCode, partition);
						}
						break;
					case 1:
						logger.i("onReceive() got exchange-active-sync-acct-add-success code [" + resultCode + "]");
						exec.result_easAccountAdd(resultCode);
						break;
					case 2:
						logger.i("onReceive() got exchange-active-sync-acct-delete-success code [" + resultCode + "]");
						exec.result_easAccountDelete(resultCode);
						break;
					case 3:
						{
							// No guard of its own here. An exception skips result_getActiveSyncId
							// and ends in the outer catch. A missing extra passes a null id.
							String id = intent.getStringExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID");
							logger.i("onReceive() got ActiveSync device id [" + id + "]");
							exec.result_getActiveSyncId(id);
						}
						break;
					case 5:
						logger.i("onReceive() got vpn-pptp-low-add success code [" + resultCode + "]");
						exec.result_vpnAddLow(resultCode);
						break;
					case 6:
						{
							VpnConfigInfo info = null;
							// This switch has no failure code for the delete. A failed parcel read
							// is logged, and result_deleteVpnInfoByConfigId still gets code 6 with
							// info null.
							try
							{
								info = intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving VPN info during vpn-delete-by-config-id");
								logger.e("", e);
							}
							logger.i("onReceive() got vpn-delete-by-config-id success code [" + resultCode + "], have info [" + (info != null) + "]");
							exec.result_deleteVpnInfoByConfigId(resultCode, info);
						}
						break;
					case 7:
						{
							VpnConfigInfo info = null;
							try
							{
								info = intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving VPN info during vpn-get-by-config-id");
								logger.e("", e);
							}
							logger.i("onReceive() got vpn-get-by-config-id success code [" + resultCode + "], have info [" + (info != null) + "]");
							exec.result_getVpnInfoByConfigId(resultCode, info);
						}
						break;
					// Unknown codes are dropped, including -1 when ERROR_CODE is absent.
					default:
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logging is wrapped in its own try, so a failing logger cannot let the exception
			// escape onReceive.
			try
			{
				logger.e("onReceive() error");
				logger.e("", e);
			}
			catch (Exception e2)
			{
				// ignore
			}
		}
    }
}
