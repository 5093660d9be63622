/*
 * Small file helpers: delete one file, read a whole file into a byte array, and remove a temp
 * directory's files plus an APK and its enclosing mamapk_ folder.
 */
package com.pelvaro.work.util;

import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File Manager
 */
public class FileUtils
{
	private static final Logger m_logger = Logger.getLogger(FileUtils.class);

	public static final String MAM_APK = "mamapk_";

	/**
	 * Delete the given file
	 * 
	 * @param filename
	 */
	public static void delete(String filename)
	{

		File file = new File(filename);

		if (file.exists())
		{
			// A missing file is skipped silently; only an existing file whose delete fails reaches
			// the else branch.
			boolean result = file.delete();

			if (result)
			{

				m_logger.v("Deleted the file" + file.getAbsolutePath());
			}
			else
			{
				m_logger.v("Given file does not exist. Couldn't delete it");
			}
		}

	}

	/**
	 * Read the given file into a buffer of 1024 bytes, or the file length if larger
	 * 
	 * @param filename
	 * @return buffer, or null on error
	 */
	public static byte[] read(String filename)
	{

		File file = new File(filename);
		m_logger.v("Reading a file named : " + file.getAbsolutePath());

		// The array is never shorter than 1024 bytes: a 10-byte file yields 1024 bytes with 1014
		// trailing zeros, so callers cannot recover the true length from it.
		byte[] result = new byte[(int) Math.max(1024, file.length())];
		BufferedInputStream input = null;

		int totalBytesRead = 0;

		try
		{
			input = new BufferedInputStream(new FileInputStream(file));

			// Reads one byte per call until available() reports zero.
			while (input.available() > 0)
			{
				result[totalBytesRead++] = (byte) input.read();
			}

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// A return inside finally replaces the normal result, so a failing close also yields
			// null.
			try
			{
				if (input != null)
					input.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}

		}
		return result;

	}

	public static void deleteFiles(String strTemp, String apkPath)
	{
		if (!TextUtils.isEmpty(strTemp))
		{
			File tempDir = new File(strTemp);
			if (tempDir != null && tempDir.exists())
			{
				for (File fileToDelete : tempDir.listFiles())
				{
					fileToDelete.delete();
				}
				boolean booldelete = tempDir.delete();
				m_logger.d("Temp Directory Deleted ? " + booldelete);
			}
		}
	
		if (!TextUtils.isEmpty(apkPath))
		{
			File fileApk = new File(apkPath);
			if (fileApk != null && fileApk.exists())
			{
				File parentDir = fileApk.getParentFile();
				Boolean boolapk = fileApk.delete();
				m_logger.d("Apk File Deleted ? " + boolapk);
				// The parent folder is removed only when its name contains mamapk_, and
				// File.delete succeeds only if the folder is then empty.
				if (parentDir.isDirectory() && parentDir.getName().contains(MAM_APK))
				{
					parentDir.delete();
				}
			}
		}
	}

}
