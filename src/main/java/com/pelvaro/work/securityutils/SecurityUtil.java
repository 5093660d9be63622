/*
 * Loads a native SSL library, using the ARMv7-specific build when the CPU supports it, then sets
 * up the SSL SDK and registers the JCE and JSSE providers at the front of the provider list. A
 * static flag makes repeat calls only log a message. The flag is set only after every step
 * succeeds, so a failed library load leaves it false and the next call tries again.
 */
package com.pelvaro.work.securityutils;

import com.pelvaro.client.module.CPUFeatureHelper;
import com.pelvaro.jce.platform.android.CitrixProviderAndroid;
import com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.log.Logger;

import java.security.Provider;
import java.security.Security;

/**
 * Utility to SecurityUtil so that crypto provider is initialized correctly
 */
public class SecurityUtil {
  private static final Logger logger = Logger.getLogger(SecurityUtil.class.getSimpleName());
 
  private static boolean initSuccessful = false;

	/**
	 * Initializes the security crypto provider.
	 */
	public static void initCryptoProviders() 
	{
		if (!initSuccessful)
		{
			String libToLoad = "fullsslsdk";
			
			if (CPUFeatureHelper.isARMv7())
			{
				libToLoad = "fullsslsdkv7a";
			}
	        
			// Manually load the SDK library before setting up the SSL SDK
			try
			{
				logger.d("About to load " + libToLoad + " library");
				System.loadLibrary(libToLoad);
				logger.d(libToLoad + " library has been loaded");
				CitrixSSLSocketFactory.setupSSLSDK(0);

				// Both providers are inserted at position 1, so the one inserted second ends up
				// first and the one inserted first moves to position 2.
				Security.insertProviderAt(new CitrixProviderAndroid(), 1);
				Security.insertProviderAt(new CitrixJSSEProvider(), 1);
				initSuccessful = true;

				logger.d(" === Updated Providers list ===");
				Provider provs[] = Security.getProviders();
				for (Provider p : provs) 
				{
					logger.d("   "+p.getName() + " " + p.getVersion());
				}
				logger.d(" === Providers end ===");
			}
			catch (UnsatisfiedLinkError ule)
			{
				logger.e("Error in loading " + libToLoad + " library", ule);
				initSuccessful = false;
			}
		}
		else
			logger.d("Crypto providers are alrady initialized.");
	}
}
