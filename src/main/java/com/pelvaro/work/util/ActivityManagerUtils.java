/*
 * Finds which application packages run in a given process by scanning the running-app list from
 * the system ActivityManager.
 */
package com.pelvaro.work.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.pelvaro.work.log.Logger;

import java.util.List;

public class ActivityManagerUtils
{

	private static final Logger m_logger = Logger.getLogger(ActivityManagerUtils.class);

	/**
	 * Returns null when the process list is unavailable, when the caller is this process, or when
	 * no running process has that pid.
	 */
	public static String[] getApplicationPackagesFromPid(Context context, int callingPid)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String[] apppackages = null;
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null)
		{
			final int myPid = Process.myPid();
			// If the calling process is ourselves, then don't bother
			// making the queries.
			if (callingPid == myPid)
			{
				m_logger.d("Calling pid is my pid = " + myPid);
			}
			else
			{
				int numProcesses = processes.size();
				for (int i = 0; i < numProcesses; i++)
				{
					RunningAppProcessInfo ai = processes.get(i);
					if (ai.pid == callingPid)
					{
						// Takes the first matching entry; its pkgList can hold several packages
						// sharing one process.
						apppackages = ai.pkgList;
						break;
					}
				}
			}
		}
		else
		{
			m_logger.e("didn't get any processes from AM");
		}
		return apppackages;
	}

}
