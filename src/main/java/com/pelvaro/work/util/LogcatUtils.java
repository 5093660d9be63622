/*
 * Dumps the logcat buffer for the single tag "WorxHome" and zips it under the app's private files
 * directory, returning the zip's absolute path. gatherLogs starts the logcat process, and
 * collectZippedLogs streams its output into the archive's one entry.
 */
package com.pelvaro.work.util;

import android.content.Context;

import com.pelvaro.work.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to zip logs into a file.
 * Makes use of logcat command to gather the logs
 */
public class LogcatUtils 
{
	private static final String LOG_FILENAME = "Logs.txt";
	private static final String LOG_DIRECTORY = ".logs";
	/**
	 * -d dumps the buffer and exits, so the stream ends; -s silences every tag except the one
	 * listed; -v time stamps each line.
	 */
	private static final String[] m_logCatCommandParams = {"logcat", "-d", "-s", "-v", "time", "WorxHome"};
	
	private static final Logger m_logger =	Logger.getLogger(LogcatUtils.class);
	
	/**
	 * Returns the process's stdout; the caller reads it to the end and closes it.
	 */
	private static InputStream gatherLogs() throws IOException
	{
		Process process = Runtime.getRuntime ().exec (m_logCatCommandParams );
		return process.getInputStream();
	}
	
	/**
	 * Method to generate a zipped log file
	 * @param zipfilename
	 * @throws IOException
	 */
	public static String collectZippedLogs(Context applicationContext, String zipfilename) throws IOException
	{
		String logFileName = null;
		InputStream in = null;
		
		// run logcat command
		in = gatherLogs();
		
		String logDirPath = getLogDirectoryPath(applicationContext);
		File logDir = new File(logDirPath);
		// mkdirs runs only when the directory is missing; if it fails, no zip is written and null
		// is returned.
		if (!logDir.exists() && !logDir.mkdirs()) 
		{
			m_logger.e("Failed to create log directory!");
		}
		else
		{
			File zippedLogFile = new File(logDir, zipfilename);
			zippedLogFile.createNewFile();
			// FileOutputStream truncates, so an existing zip with the same name is overwritten.
			FileOutputStream dest = new FileOutputStream(zippedLogFile);
			
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			ZipEntry entry = new ZipEntry(LOG_FILENAME);
			out.putNextEntry(entry);
			CtxIoUtils.copy(in, out);
			out.flush();
			out.closeEntry();
			out.close();
			// Taken after the zip is closed, so the path names a complete archive.
			logFileName = zippedLogFile.getAbsolutePath();
			dest.close();
			in.close();
			
			m_logger.d("Zip log file generated. Size =" + zippedLogFile.length());
		}

		return logFileName;
	}
	
	private static String getLogDirectoryPath(Context applicationContext)
	{
		String fileDir = applicationContext.getFilesDir().getAbsolutePath();
		return fileDir + "/" + LOG_DIRECTORY;
	}
}
