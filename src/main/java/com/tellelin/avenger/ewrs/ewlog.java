/*
 * Static logging helpers over one shared Logger tagged "RemoteSupport". The trace overloads log at
 * debug level only when Logger.isDebugEnabled(), and info and error always log.
 */
package com.tellelin.avenger.ewrs;

import com.pelvaro.work.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ewlog	{
	static Logger logger = new Logger("RemoteSupport");

	public static void info(String str) {
			logger.i(str );
	}

	public static void trace(Throwable e)	{
			if (Logger.isDebugEnabled())	
				logger.d("",e);
	}

	public static void trace(String str)	{
			if (Logger.isDebugEnabled())	
				logger.d(str);
	}

	/**
	 * Integer overloads join the values after "=", so trace("port", 1080) logs "port=1080"; such
	 * calls pick these overloads over the varargs one.
	 */
	public static void trace(String s,int i)	{
		if (Logger.isDebugEnabled())	
			logger.d(s + "=" + i);
	}

	public static void trace(String s,int i,int j)	{
		if (Logger.isDebugEnabled())	
			logger.d(s + "=" + i +"," + j );
	}

	public static void trace(String s,int i,int j,int k)	{
		if (Logger.isDebugEnabled())	
			logger.d(s + "=" + i +"," + j +"," +k);
	}

	public static void trace(String s,int i,int j,int k,int l)	{
		if (Logger.isDebugEnabled())	
			logger.d(s + "=" + i +"," + j +"," +k + "," + l);
	}

	public static void error(Throwable e)	{
		logger.e("",e);
	}

	public static void error(String str)	{
		logger.e(str);
	}
	
	/**
	 * The format call runs only when debug logging is on, so disabled traces do no formatting
	 * work.
	 */
	public static void trace(String format, Object... args) {
		if (Logger.isDebugEnabled())	{
			String s = String.format(format, args);
			logger.d(s);
		}
	}
	
	/**
	 * Logs the current call stack at error level by printing a new, unthrown exception into a
	 * string.
	 */
	public static void printStackTrace() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Exception e = new Exception("RemoteSupport stack trace");
		e.printStackTrace(pw);
		logger.e(sw.toString());
	}
}
