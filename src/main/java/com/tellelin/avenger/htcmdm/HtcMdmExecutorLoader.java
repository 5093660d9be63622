package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_GetHtcMdmIfaceVersion;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

/*
 * handles logic of loading the real HTC MDM interface or nothing
 * 
 * you can get this object, and ask for the version string
 */
public class HtcMdmExecutorLoader {
	/*
	 * load() will try to load the real HTC MDM executor
	 * 
	 * after that, it will not try again... it will
	 * remember the instance and return that again
	 */
	static Object syncObj = new Object();
	static Logger logger = Logger.getLogger("htcmdm.HtcMdmExecutorLoader");
	/**
	 * Set before any probing, so a failed or throwing first attempt is never retried. Later calls
	 * only return the stored result.
	 */
	static boolean checkDone = false;
	static ZpHtcMdmExecutorPreferences htcMdmExecutorPrefs = null;
	static boolean haveFullHtcMdmIfaceAvailable = false;
	static IZpHtcMdmExecutor htcMdmExecutor = null;
	static String htcMdmVersion = null;
	static boolean versionIsTooNew = false;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void loadOnce(Context context)
	{
		// syncObj guards all the static fields. load() and getVersion() read them under the same
		// lock after loadOnce() returns.
		synchronized (syncObj)
		{
			if (! checkDone)
			{
				checkDone = true;
				if (HtcMdmAvailabilityCheck.checkForHtcAPI())
				{
					haveFullHtcMdmIfaceAvailable = true;
				}
				// now, setup HTC MDM executor preferences
				ZpHtcMdmExecutorPreferences prefs = new ZpHtcMdmExecutorPreferences();
				prefs.fileBasedInteractionTestDirName = "/sdcard/Download";
				prefs.purgeFileBasedInteractionTestDirAtStartup = false;
				prefs.supportSimulationOfHtcMdmApi = false;
				prefs.hashSecretsInLogs = true;
				// With simulation off, an executor is started only when HtcMdmAvailabilityCheck finds the
				// real API.
				if (haveFullHtcMdmIfaceAvailable  ||  prefs.supportSimulationOfHtcMdmApi)
				{
					try
					{
						logger.i("NFW:  starting HTC MDM executor, have real HTC executor = " + Boolean.toString(haveFullHtcMdmIfaceAvailable) + ", want simulation = " + Boolean.toString(prefs.supportSimulationOfHtcMdmApi));
						ZpHtcMdmExecutor temp = new ZpHtcMdmExecutor(prefs);
						if (! temp.isInErrorState())
						{
							try
							{
								temp.startExecutor(context);
								// startExecutor() can leave the executor in an error state without
								// throwing. The executor is published only after a clean start.
								if (temp.isInErrorState()) // sanity check
								{
									logger.e("NFW:  failed to start executor, state " + temp.subState.toString());
								}
								else
								{
									htcMdmExecutor = temp;
								}
							}
							catch (Exception e)
							{
								logger.e("NFW:  failed to start HTC MDM executor [1], with exception, state " + temp.subState.toString());
								logger.e("", e);
							}
						}
					}
					catch (Exception e)
					{
						logger.e("NFW:  failed to start HTC MDM executor [2], with exception");
						logger.e("", e);
					}
					// now, get the HTC MDM interface version
					try
					{
						if (htcMdmExecutor != null)
						{
							if (prefs.supportSimulationOfHtcMdmApi)
							{
								// Under simulation there is no API to ask, so a fixed version is
								// reported.
								htcMdmVersion = "0.0.1";
							}
							else
							{
								Op_GetHtcMdmIfaceVersion op = htcMdmExecutor.createOp_GetHtcMdmIfaceVersion();
								OpResult_GetHtcMdmIfaceVersion result = op.perform();
								// A null or empty version counts as failure.
								if ((result.getResult_Version() == null) || result.getResult_Version().isEmpty())
								{
									throw new Exception("could not fetch HTC MDM version");
								}
								else
								{
									htcMdmVersion = result.getResult_Version();
								}
							}
						}
					}
					catch (Exception e)
					{
						// An executor whose version cannot be read is discarded, so load() returns
						// null and getVersion() returns null from then on.
						htcMdmExecutor = null;
						logger.e("NFW:  failed to fetch HTC MDM version, with exception");
						logger.e("", e);
					}
				}
			}
		}
	}

	/*
	 * need context the first time
	 * might return null
	 */
	public static IZpHtcMdmExecutor load(Context context)
	{
		loadOnce(context);
		synchronized (syncObj)
		{
			// Even a running executor is hidden when this flag is set.
			if (versionIsTooNew)
			{
				return null;
			}
			else
			{
				return htcMdmExecutor;
			}
		}
	}
	/*
	 * need context the first time
	 * might return null
	 */
	public static String getVersion(Context context)
	{
		loadOnce(context);
		synchronized (syncObj)
		{
			return htcMdmVersion;
		}
	}
}
