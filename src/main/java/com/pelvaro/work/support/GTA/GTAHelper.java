package com.pelvaro.work.support.GTA;

import android.content.Context;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;

/**
 * The Class GTAHelper.
 * 
 */
public class GTAHelper 
{

	/** Constant directory name where the gta logs will be stored at application files folder */
	private static final String GTA_LOGS_DIRECTORY = ".gtalogs";

	/** Constant zip file name used to compress logs. */
	private static final String FILE_ZIP_LOGS = "Logs.zip";

	/** The logger. */
	private static final Logger m_Logger = Logger.getLogger(GTAHelper.class);

	/**
	 * Uploads Logs to the GTA Server for troubleshooting.
	 * 
	 * @param context
	 *            the  execution context to check for the cancellation
	 * @throws DeliveryServicesException 
	 */
	public static boolean uploadLogs(final DSClientExecutionContext context, String cookie) throws DeliveryServicesException
	{
		// Returns true only after the zip has been sent. It returns false if the log directory
		// cannot be created or no zip was produced.
		boolean result = false;
		// Checks for cancellation between network steps and throws if cancelled.
		context.throwIfCancelled();

		GTASessionClient gtaclient = new GTASessionClient(cookie);
		// obtain the authenticity token
		String authenticityToken = gtaclient.getAuthenticityToken(context);
		context.throwIfCancelled();
		
		// create the directory if it does not exist
		String logDirPath = getLogDirectoryPath(context.getApplicationContext());
		File logDir = new File(logDirPath);
		// create the necessary directory first
		if (logDir.exists() || logDir.mkdirs())
		{
			// path of the zipped logs
			String logFilePath = logDirPath + "/" + FILE_ZIP_LOGS;

			// announce the upload to the server
			gtaclient.sendUploadStartingRequest(context,authenticityToken);
			context.throwIfCancelled();
			// collect the apps generated logs from the applications internal storage directory
			File zippedLogFile = CtxLog.zipLogFiles(logFilePath);
			
			if (null != zippedLogFile && zippedLogFile.exists())
			{
				context.throwIfCancelled();
				gtaclient.sendUploadRequest(context, zippedLogFile.getAbsolutePath(),authenticityToken);
				result = true;
			} else
			{
				m_Logger.e("Could not collect log files");
			}
		}
		return result;
	}

	/**
	 * Gets the log directory path. 
	 * @param applicationContext - application context
	 * @return the log directory path
	 */
	private static String getLogDirectoryPath(Context applicationContext)
	{
		String fileDir = applicationContext.getFilesDir().getAbsolutePath();
		
		// This gives "<files dir>/.gtalogs", and the zip is written to "<files
		// dir>/.gtalogs/Logs.zip".
		return fileDir + "/" + GTA_LOGS_DIRECTORY;
	}

}
