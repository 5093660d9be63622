package com.pelvaro.work.util;

import android.webkit.WebView;

import com.pelvaro.work.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Place hidden WebView methods here.
 * 
 * Make sure hidden methods are not called unless they're protected by try/catch blocks 
 *
 */
public class WebViewUtil 
{
	
	/*
	 * Always wrap coding containing hidden methods in try/catch blocks in case the methods are
	 * not available in later versions
	 */
	public static void callHiddenWebViewMethod(WebView webView, String name)
	{
	    String tag = "callHiddenWebViewMethod";
	    try 
	    {
	        // getMethod finds only public, no-argument methods, including inherited ones, and the
	        // name must match exactly.
	        Method method = WebView.class.getMethod(name);
	        // Failures are logged, not thrown. A null webView raises NullPointerException, which
	        // none of these catches handle.
	        method.invoke(webView);
	    } 
	    catch (NoSuchMethodException e) 
	    {
	    	Logger.e(tag,"No such method: " + name,e);
	    } 
	    catch (IllegalAccessException e) 
	    {
	    	Logger.e(tag,"Illegal Access: " + name,e);
	    } 
	    catch (InvocationTargetException e) 
	    {
	    	Logger.e(tag,"Invocation Target Exception: " + name,e);
	    }
	}
}
