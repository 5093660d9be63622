/*
 * Writes this process's log records and support-bundle files into a private app directory. setup
 * attaches a rotating file handler to the root java.util.logging logger and stores the directory
 * path in the shared static procLoggingDir. addToSupportBundle then writes its files into that
 * directory, and addVpnConfigToSupportBundle sets the path itself before delegating. close closes
 * the handler and clears the field, so a later setup can open a new one. deleteLogs removes
 * prefixed files from whatever directory it is given.
 */
package com.pelvaro.vpn.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VpnLogger
{
	private static final String TAG = VpnLogger.class.getName();
	private static final String logFilePrefix = "CtxNSVpn_";
	private static final String DEFAULT_LOGDIR = "CtxLogs";
	/**
	 * Mode 0 is Context.MODE_PRIVATE, so the directory is private to the app.
	 */
	private static final int DEFAULT_LOGDIR_MODE = 0;
	private static final String VPN_CONFIG_FILE_NAME = "VpnConfig.xml";

	private static FileHandler hLogFIle;
	private static VpnLogFormatter logFormatter;
	private static Logger logger;
	/**
	 * Stays null until setup or addVpnConfigToSupportBundle runs, and addToSupportBundle refuses
	 * to write while it is null.
	 */
	private static String procLoggingDir;

	public static void addToSupportBundle(String strFileName, byte[] fileData)
	{
		String strErrorMessage = "";
		// Both checks append to one message, so a null name with empty data reports both problems
		// in a single warning.
		if (procLoggingDir == null || (strFileName == null || strFileName.isEmpty()))
		{
			strErrorMessage = " invalid fileName " + strFileName;
		}
		if (fileData == null || fileData.length == 0)
		{
			strErrorMessage += " argument data is null or empty";
		}
		if (strErrorMessage.isEmpty())
		{
			// The file sits directly in the log directory, and FileOutputStream without append
			// truncates any existing file of the same name.
			File configFile = new File(procLoggingDir, strFileName);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(configFile);
				fos.write(fileData);
				fos.flush();
				fos.close();
			}
			catch (Exception ex)
			{
				Log.w(TAG, "addToSupportBundle:Error in writing file " + strFileName, ex);
				if (logger != null)
				{
					logger.warning(TAG + ":addToSupportBundle:Error in writing file " + strFileName + ex.getMessage());
				}
			}
			finally
			{
				// This covers a write or flush that threw before the close inside the try was
				// reached.
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
		else
		{
			Log.w(TAG, "addToSupportBundle: " + strErrorMessage);
			if (logger != null)
			{
				logger.warning(TAG + ":addToSupportBundle: " + strErrorMessage);
			}
		}
	}

	public static void addVpnConfigToSupportBundle(Context mContext, byte[] fileData)
	{
		// getDir creates the directory if it is missing, so the path is usable even when setup
		// never ran.
		procLoggingDir = mContext.getDir(DEFAULT_LOGDIR, DEFAULT_LOGDIR_MODE).getAbsolutePath();
		addToSupportBundle(VPN_CONFIG_FILE_NAME, fileData);
	}

	public static void close()
	{
		if (hLogFIle != null)
		{
			hLogFIle.close();
			hLogFIle = null;
		}
	}

	/**
	 * The parameter shadows the static field, so the caller's directory is used, not the one
	 * recorded by setup.
	 */
	public static void deleteLogs(String procLoggingDir)
	{
		// Delete the files whose names contain the log file prefix
		File logDirectory = new File(procLoggingDir);

		if (logDirectory.exists() && logDirectory.isDirectory())
		{
			FilenameFilter filter = new FilenameFilter()
			{

				public boolean accept(File dir, String name)
				{
					// Uses contains rather than startsWith, so the prefix may appear anywhere in
					// the name.
					return name.contains(logFilePrefix);
				}
			};
			for (File fileToDelete : logDirectory.listFiles(filter))
			{
				fileToDelete.delete();
			}
		}
	}

	public static void setLevel(Level level)
	{
		logger.setLevel(level);
	}

	public static void setup(Context mContext) throws IOException
	{
		// Makes setup a no-op while a handler is open, so repeated calls don't attach duplicate
		// handlers.
		if (hLogFIle == null)
		{
			// Uses the root logger, so records from every named Logger in the process, including
			// those of the other classes, reach this file through parent handlers.
			logger = Logger.getLogger("");
			procLoggingDir = mContext.getDir(DEFAULT_LOGDIR, DEFAULT_LOGDIR_MODE).getAbsolutePath();
			// In the FileHandler pattern, %u is a uniqueness number used on conflicts and %g is
			// the rotation generation, giving names like the prefix followed by "00.log" and
			// "01.log".
			String logFileFullPath = new String(procLoggingDir + File.separator + logFilePrefix + "%u%g" + ".log");
			// Each file is limited to 2097152 bytes (2 MiB), with 2 generations, so about 4 MiB is
			// kept at most. Without append mode, existing files are overwritten when the handler
			// opens.
			hLogFIle = new FileHandler(logFileFullPath, 2097152, 2);
			logFormatter = new VpnLogFormatter();
			hLogFIle.setFormatter(logFormatter);
			logger.addHandler(hLogFIle);
			logger.info("Example Vpn Service");
		}
	}
}
