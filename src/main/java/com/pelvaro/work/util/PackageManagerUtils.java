/*
 * Wraps PackageManager queries: signing-certificate checksums, install and activity-access checks,
 * intent resolution, app icons as PNG bytes, and package names for a uid. Each method gets the
 * PackageManager from the Context it is given, or takes one directly, and keeps no state. Where a
 * method catches NameNotFoundException, an unknown package gives null or false instead of an
 * exception. getApplicationIcon uses drawableToBitmap to turn any Drawable into a Bitmap before
 * compressing it.
 */
package com.pelvaro.work.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class PackageManagerUtils 
{
	private static final String TAG = "PackageManagerUtils";
	
	public static Integer[] getCertsFromPM(Context context,String packageName)
	{
		PackageManager pkgManager = context.getPackageManager();
		return getCertsFromPM(pkgManager, packageName);
	}
	
	/**
	 * Returns one int per signing certificate, or null when the package is unknown or has no
	 * signatures. Each value is the sum of every DER byte (signed, -128..127) times its index,
	 * wrapping on int overflow; e.g. bytes {5, -3, 7} give 0*5 + 1*(-3) + 2*7 = 11. A certificate
	 * that fails to parse does not advance resultIndex, so its unfilled null slots collect at the
	 * end of the array.
	 */
	public static Integer[] getCertsFromPM(PackageManager pm,String packageName)
	{
		PackageInfo packageInfo = null;
		Integer[] pkgSigs = null;
		
		try
		{
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		if ((packageInfo == null) 
				|| (packageInfo.signatures == null) 
					|| (packageInfo.signatures.length == 0))
		{
			Logger.e(TAG, "Package is not known by PackageManager = "+packageName);
			return pkgSigs;
		}
		
		pkgSigs = new Integer[packageInfo.signatures.length];
		
		try
		{
			// If the X509 factory cannot be created, the outer catch returns the array with every
			// slot null.
			CertificateFactory certFactory = CertificateFactory.getInstance("X509");
			
			int resultIndex = 0;
			// compute a hash for each signing certificate
			for (Signature sig : packageInfo.signatures) {
				byte[] cert = sig.toByteArray();
				InputStream input = new ByteArrayInputStream(cert);
				X509Certificate cert2check = null;
				int hashcode = -1;
				try
				{
					cert2check = (X509Certificate) certFactory.generateCertificate(input);
					byte[] encoded = cert2check.getEncoded();
					hashcode=0;
					for (int i=0; i<encoded.length ; i++)
					{
						hashcode += encoded[i] * i;
					}
					pkgSigs[resultIndex++] = hashcode;
				}
				catch (CertificateException e) 
				{
					Logger.e(TAG,"Parsing error trying to generate x509 cert from Android application cert");
					Logger.e(TAG,sig.toString());
				}
				
			}
		
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
		}

		return pkgSigs;
	}

	/**
	 * Flags 0 ask for no extra data; only whether the lookup throws matters. A null name gives
	 * false.
	 */
	public static boolean isInstalledinDevice(Context context,String strPkgName)
	{
		PackageManager pkgManager = context.getPackageManager();
		boolean bPkgInstalled = false;
    	if(strPkgName != null)
    	{
    		try
			{
				pkgManager.getPackageInfo(strPkgName, 0);
				bPkgInstalled = true;
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				                            
			}
    	}
		return bPkgInstalled;
    }
	
	public static boolean isActivityAccessible(Context context,String strPkgName,String activityName)
	{
		boolean bActivityAccessible =false;		
		PackageManager pkgManager = context.getPackageManager();
		ComponentName componentName; 
		ActivityInfo activityInfo = null;
		boolean bActivityEnabled = true;
		
		componentName = new ComponentName(strPkgName, activityName);

		try
		{
			activityInfo = pkgManager.getActivityInfo(componentName, 0);
			// An explicit ENABLED state counts. An activity never toggled at runtime reports
			// DEFAULT and so falls back to its manifest enabled state.
			int enabledSetting = pkgManager.getComponentEnabledSetting(componentName);
			// DISABLED and other non-enabled states make this false.
			bActivityEnabled = (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
					|| ((enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) && activityInfo.enabled);
			
			if((activityInfo.exported) && (bActivityEnabled ))
			{
				bActivityAccessible = true;				
			}
			else
			{
				bActivityAccessible = false;
			}			
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			                            
		}
		return bActivityAccessible;
	}

	/**
	 * MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an implicit
	 * startActivity can reach.
	 */
	public static boolean isIntentCallable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static byte[] getApplicationIcon(Context context,String packagename)
	{
		byte[] icon = null;
		
		PackageManager pkgManager = context.getPackageManager();
		
		try
		{
			Drawable icondrawable = pkgManager.getApplicationIcon(packagename);
			Bitmap iconbitmap = drawableToBitmap(icondrawable);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();  
			// PNG is lossless, so the quality 100 has no effect; an unknown package leaves icon
			// null.
			iconbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			icon = stream.toByteArray();
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			                     
		}
		return icon;
	}
	
	 public static  Bitmap drawableToBitmap (Drawable drawable) 
	 {
		 Bitmap bitmap;
	
		 // A BitmapDrawable's existing bitmap is returned directly; any other drawable is rendered
		 // at its intrinsic size, and one with no intrinsic size (-1) makes createBitmap throw.
		 if (drawable instanceof BitmapDrawable) 
		 {
	        	bitmap = ((BitmapDrawable)drawable).getBitmap();
	     }
	        else
	        {
	        // Create an empty bitmap
	        	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        // setup the canvas with the bitmap
	        	Canvas canvas = new Canvas(bitmap);
	        // Set the drawable bounds to the canvas
	        	drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        // Draw the drawable on the canvas
	        	drawable.draw(canvas);
	        }
	 
	        return bitmap;
	 }
	 
	 public static String[] getApplicationPackagesFromUid(Context context,int callingUid)
	 {
		 PackageManager pkgManager = context.getPackageManager();
		 // May return null when no package has this uid.
		 return pkgManager.getPackagesForUid(callingUid);
	 }
}
