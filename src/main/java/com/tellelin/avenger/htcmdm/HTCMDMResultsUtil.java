/*
 * Turns one HTC device-admin result intent into a call on the executor that
 * HtcMdmExecutorLoader.load returns. The integer ERROR_CODE extra selects the operation. Success
 * and failure codes of one operation go to the same result method, which gets the code itself so
 * it can tell them apart. Payload extras are read only for the success codes that carry one. Every
 * exception is caught, including one thrown while logging, so no failure reaches the caller.
 */
package com.tellelin.avenger.htcmdm;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;

public class HTCMDMResultsUtil
{
    /**
     * Codes the switch does not list, including the -1 default when the extra is absent, are
     * logged and then dropped without reaching the executor.
     */
    public static void onResult(Context context, Intent intent, Logger logger)
    {
        try
		{
			int resultCode = intent.getIntExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", -1);
			logger.i("onReceive() got result code [" + resultCode + "]");
			// The first call runs the loader's one-time availability check and version fetch under
			// its lock. Later calls return the cached executor, or null when none could be
			// started.
			IZpHtcMdmExecutor exec = HtcMdmExecutorLoader.load(context);
			if (exec == null)
			{
				logger.i("onReceive() will not handle result, ZpHtcMdmExecutor instance is not available");
			}
			else
			{
				switch (resultCode)
				{
				case 0:  /* wipe all SD cards succeeded */
					{
						String partition = null;
						{
							// The read is guarded on its own, so a bad payload still reaches
							// result_wipeAllSdCards with partition null instead of losing the
							// result.
							try
							{
								partition = intent.getStringExtra("com.htc.app.admin.dpm.extra.STORAGE_PATH");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving partition during wipe-all-sd-card-success");
								logger.e("", e);
							}
						}
						logger.i("onReceive() got wipe-all-sd-card-success code [" + resultCode + "], partition [" + partition + "]");
						exec.result_wipeAllSdCards(resultCode, partition);
					}
					break;
				case -100:
				case -101:
				case -103:  /* wipe all SD cards failed */
					logger.e("onReceive() got wipe-all-sd-card-failure code [" + resultCode + "]");
					// A failure such as -101 reaches the same method as success, with partition
					// null.
					exec.result_wipeAllSdCards(resultCode, null);
					break;
				case 3:  /* ActiveSync device id */
					{
						// This read has no guard of its own. If it throws, the outer catch logs
						// the exception and the executor is not called. An absent extra passes a
						// null id.
						String id = intent.getStringExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID");
						logger.i("onReceive() got ActiveSync device id [" + id + "]");
						exec.result_getActiveSyncId(id);
					}
					break;
				case 1:
				case -201:
				case -202:
					if (resultCode == 1)
					{
						logger.i("onReceive() got exchange-active-sync-acct-add-success code [" + resultCode + "]");
					}
					else
					{
						logger.e("onReceive() got exchange-active-sync-acct-add-failure code [" + resultCode + "]");
					}
					// Code 1 and failures -201 and -202 all reach result_easAccountAdd. Only the
					// log level differs.
					exec.result_easAccountAdd(resultCode);
					break;
				case 2:
				case -203:
					if (resultCode == 2)
					{
						logger.i("onReceive() got exchange-active-sync-acct-delete-success code [" + resultCode + "]");
					}
					else
					{
						logger.e("onReceive() got exchange-active-sync-acct-delete-failure code [" + resultCode + "]");
					}
					exec.result_easAccountDelete(resultCode);
					break;
				case 5:
				case -401:
				case -411:
					if (resultCode == 5)
					{
						logger.i("onReceive() got vpn-pptp-low-add success code [" + resultCode + "]");
					}
					else
					{
						logger.e("onReceive() got vpn-pptp-low-add error code [" + resultCode + "]");
					}
					exec.result_vpnAddLow(resultCode);
					break;
				case 7:
					{
						VpnConfigInfo info = null;
						{
							// As in the wipe case, a failed parcel read is logged, and the
							// executor still gets code 7 with info null.
							try
							{
								info = intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving VPN info during vpn-get-by-config-id");
								logger.e("", e);
							}
						}
						logger.i("onReceive() got vpn-get-by-config-id success code [" + resultCode + "], have info [" + (info != null) + "]");
						exec.result_getVpnInfoByConfigId(resultCode, info);
					}
					break;
				case -400:  /* get VPN by config id failed */
					logger.e("onReceive() got vpn-get-by-config-id failure code [" + resultCode + "]");
					exec.result_getVpnInfoByConfigId(resultCode, null);
					break;
				case 6:
					{
						VpnConfigInfo info = null;
						{
							try
							{
								info = intent.getParcelableExtra("com.htc.app.admin.dpm.extra.VPN_INFO");
							}
							catch (Exception e)
							{
								logger.e("onReceive() error retrieving VPN info during vpn-delete-by-config-id");
								logger.e("", e);
							}
						}
						logger.i("onReceive() got vpn-delete-by-config-id success code [" + resultCode + "], have info [" + (info != null) + "]");
						exec.result_deleteVpnInfoByConfigId(resultCode, info);
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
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
