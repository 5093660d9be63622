/*
 * Forwards VPN service calls through reflection to an implementation class. That class is loaded
 * from a secondary jar in the app's assets, or is the one built into the app when the asset cannot
 * be copied. Every public entry point first calls initialize, which does one-time setup under the
 * class lock and fills the shared static sVpnServiceCls. invokeMethod then finds public methods on
 * that class by name and parameter types. Static helpers are called with a null target, while the
 * service creates one implementation object per onStartCommand and forwards onStartCommand and
 * onDestroy to it.
 */
package com.pelvaro.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.pelvaro.vpn.config.IVPNConfiguration;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/*
 * Use reflection to invoke the implementation class after dynamically loading it.
 */

public class CitrixVpnServiceWrapper extends VpnService
{
	/**
	 * A non-null loader marks initialization as done (without the asset: the built-in class). This holds even if loading the class failed;
	 * sVpnServiceCls then stays null and every invokeMethod returns null.
	 */
	private static DexClassLoader sVpnLoader = null;
	public static Class sVpnServiceCls = null;
	/**
	 * Name of both the asset read by prepareDex and the file written into the app's private dex
	 * directory.
	 */
	private static final String SECONDARY_DEX_NAME = "secondary-vpn.jar";

	/**
	 * Created in onStartCommand and used as the call target in onDestroy.
	 */
	private Object mVpnServiceImpl = null;
	

	/**
	 * Returns the result of the implementation's static getConfig(byte[], String), or null when
	 * the class is unavailable or the call throws, since every exception is swallowed here.
	 */
	public static IVPNConfiguration getConfig(Context ctx, byte[] configBytes, String host)
	{
		IVPNConfiguration config = null;

		initialize(ctx);

		try
		{
			Class[] parameterTypes = new Class[] { byte[].class, String.class };
			Object[] args = new Object[] { configBytes, host };

			config = (IVPNConfiguration) invokeMethod(null, "getConfig", parameterTypes, args);
		}
		catch (Exception ex)
		{

		}

		return config;
	}

	/**
	 * Delegates to the implementation's static getConfigurationFile with the same seven arguments.
	 * Because invokeMethod unwraps InvocationTargetException, an IOException (including
	 * UnknownHostException and SSLException) or InvalidParameterException thrown by the
	 * implementation reaches the caller. Any other failure yields null.
	 */
	public static String getConfigurationFile(Context ctx, String htmlData, String htmlBaseUrl, String presentUrl, String profileIdentifier, String loginIdentifier, String vpnRedirectPrefix) throws UnknownHostException, SSLException, IOException
	{

		String configurationFile = null;
		initialize(ctx);

		// Reflection code
		try
		{
			Class[] parameterTypes = new Class[] { Context.class, String.class, String.class, String.class, String.class, String.class, String.class };
			Object[] args = new Object[] { ctx, htmlData, htmlBaseUrl, presentUrl, profileIdentifier, loginIdentifier, vpnRedirectPrefix };

			configurationFile = (String) invokeMethod(null, "getConfigurationFile", parameterTypes, args);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (InvalidParameterException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other exception is ignored
		}

		return configurationFile;
	}

	public static synchronized void initialize(Context ctx)
	{
		// Either field being set means setup already ran; synchronized makes concurrent first
		// callers run it only once.
		if (sVpnLoader != null || sVpnServiceCls != null)
		{
			return;
		}

		ctx = ctx.getApplicationContext();

		File innerdex = ctx.getDir("dex", Context.MODE_PRIVATE);
		File dexfile = new File(innerdex, SECONDARY_DEX_NAME);
		// DexClassLoader needs a file path, so the asset is copied to app-private storage first.
		// Without the asset, the implementation class built into the app is used.
		if (!prepareDex(ctx, dexfile))
		{
			sVpnServiceCls = CitrixVpnService.class;
			return;
		}

		File optimizedDexDir = ctx.getDir("outdex", Context.MODE_PRIVATE);
		ClassLoader hostCl = ctx.getClassLoader();

		// The loaded code is given the directory of the host's jniinterface native library. The
		// host class loader is its parent, so shared types such as IVPNConfiguration resolve to
		// the host's classes and the callers' casts hold.
		String libPath = ((BaseDexClassLoader) hostCl).findLibrary("jniinterface");
		String libParent = new File(libPath).getParent();

		sVpnLoader = new DexClassLoader(dexfile.getAbsolutePath(), optimizedDexDir.getAbsolutePath(), libParent, hostCl);
		try
		{
			sVpnServiceCls = sVpnLoader.loadClass("com.pelvaro.vpn.service.CitrixVpnService");
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Hands the key and trust managers to the implementation's static
	 * initializeKeyManagerAndTrustManager; failures are ignored.
	 */
	public static void initializeKeyManagerAndTrustManager(Context ctx, KeyManager kms, TrustManager tms)
	{

		initialize(ctx);

		try
		{
			Class[] parameterTypes = new Class[] { KeyManager.class, TrustManager.class };
			Object[] args = new Object[] { kms, tms };

			invokeMethod(null, "initializeKeyManagerAndTrustManager", parameterTypes, args);
		}
		catch (Exception ex)
		{

		}

	}

	/*
	 * Look up the method on the sVpnService class and invoke it on the given object using the parameters. This method
	 * basically hides all the boilerplate
	 */
	private static Object invokeMethod(Object representingObject, String methodName, Class[] paramClass, Object[] params) throws Exception
	{
		Object result = null;

		if (sVpnServiceCls == null)
		{
			// Dex file load has failed
			return null;
		}

		try
		{
			// getMethod finds only public methods and needs the exact declared parameter types, so
			// callers must name primitives, e.g. int.class for onStartCommand's flags.
			Method method = sVpnServiceCls.getMethod(methodName, paramClass);
			result = method.invoke(representingObject, params);
		}
		catch (InvocationTargetException ex)
		{
			// The implementation's own exception replaces the reflection wrapper, so callers can
			// catch its real type.
			result = rethrowWithoutWrapper(ex);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	private static boolean prepareDex(Context c, File f)
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			is = new BufferedInputStream(c.getAssets().open(SECONDARY_DEX_NAME));
			os = new BufferedOutputStream(new FileOutputStream(f));

			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) > 0)
			{
				os.write(buffer, 0, n);
			}

			os.flush();
			os.close();
			is.close();
		}
		catch (IOException ex)
		{
			// On failure, whichever streams were opened are closed, and false makes initialize
			// fall back to the built-in class.
			if (os != null)
			{
				try
				{
					os.flush();
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			return false;
		}

		return true;
	}

	private static Object rethrowWithoutWrapper(InvocationTargetException ex) throws Exception
	{
		// The target exception is the normal source and the cause is the fallback. Exceptions and
		// Errors are rethrown as they are. Only when there is no such target is the wrapper itself
		// thrown.
		Throwable target = ex.getTargetException();
		if (target == null)
		{
			target = ex.getCause();
		}

		if (target != null)
		{
			target.printStackTrace();
		}

		if (target instanceof Exception)
		{
			throw (Exception) target;
		}
		else if (target instanceof Error)
		{
			throw (Error) target;
		}

		throw ex;
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			final Class[] EMPTY = {};
			invokeMethod(mVpnServiceImpl, "onDestroy", EMPTY, EMPTY);
		}
		catch (Exception ex)
		{

		}

	}

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	public @Override
	int onStartCommand(Intent intent, int flags, int startId)
	{
		initialize(this);
		int retVal = START_STICKY;
		try
		{
			// Each start command gets a new implementation object. It first receives this
			// VpnService through setVpnService and then the start arguments. The ints are boxed
			// into the Object array, which is why classParam lists int.class.
			mVpnServiceImpl = sVpnServiceCls.newInstance();
			// Use reflection to initialize the sVpnServiceCls
			Class[] classParam = new Class[] { VpnService.class };
			Object[] obj = new Object[] { this };

			invokeMethod(mVpnServiceImpl, "setVpnService", classParam, obj);

			classParam = new Class[] { Intent.class, int.class, int.class };
			obj = new Object[] { intent, flags, startId };
			retVal = (Integer) invokeMethod(mVpnServiceImpl, "onStartCommand", classParam, obj);
			return retVal;
		}
		catch (Exception ex)
		{

		}

		// Any failure above, including a missing class, leaves the START_STICKY default.
		return retVal;

	}
}
