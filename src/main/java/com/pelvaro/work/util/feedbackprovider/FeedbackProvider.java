/*
 * Assembles a plain-text device and app report. It covers the app version, device build
 * properties, Android version fields, memory class values and two multitouch features. Every label
 * comes from a string resource pair, and forceEnglish picks the English or the localized member of
 * each pair. getFeedbackInformationString joins the sections in a fixed order and takes the memory
 * section from getMemoryInformationString. getEmailString resolves every label. The only shared
 * state is the context given at construction, which serves resources, the package manager and the
 * activity service.
 */
package com.pelvaro.work.util.feedbackprovider;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.work.VERSION;
import com.pelvaro.work.util.versionspecific.HoneycombHelper;
import com.tellelin.avenger.R;

public class FeedbackProvider {
    /**
     * Every public path dereferences this context, so constructing with null makes
     * getFeedbackInformationString fail on its first label lookup.
     */
    private Context m_context;
    
    
    public FeedbackProvider(Context context){
        m_context = context;
    }
    /**
     * The output order is: version prefix and version, device section, Android version section,
     * memory section, then the multitouch and distinct multitouch features. forceEnglish changes
     * only the labels; the Build values are appended as the platform reports them.
     */
    public String getFeedbackInformationString(boolean forceEnglish){
    	String feedbackString = getEmailString(m_context, forceEnglish, R.string.citrixReceiverVersionPrefix, R.string.citrixReceiverVersionPrefix_en);
	    // This is the only line break the code itself adds; the rest of the layout depends on the
	    // label strings.
	    feedbackString += VERSION.getVersionString(m_context) + "\n"; 
	    // Each label is followed directly by its value, with no separator added here. The section
	    // prefixes have no value after them, and SDK_INT is an int turned into text by string
	    // concatenation.
	    feedbackString += getEmailString(m_context, forceEnglish, R.string.aboutMyDevicePrefix, R.string.aboutMyDevicePrefix_en)
	     + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildBoard, R.string.deviceInfoBuildBoard_en)     + android.os.Build.BOARD
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildBrand, R.string.deviceInfoBuildBrand_en)   + android.os.Build.BRAND
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildCPUABI, R.string.deviceInfoBuildCPUABI_en) + android.os.Build.CPU_ABI
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildCPUABI2, R.string.deviceInfoBuildCPUABI2_en) + android.os.Build.CPU_ABI2
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildDevice, R.string.deviceInfoBuildDevice_en)   + android.os.Build.DEVICE
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildDisplay, R.string.deviceInfoBuildDisplay_en) + android.os.Build.DISPLAY
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildFingerPrint, R.string.deviceInfoBuildFingerPrint_en) + android.os.Build.FINGERPRINT
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildHardware, R.string.deviceInfoBuildHardware_en)+ Build.HARDWARE
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildID, R.string.deviceInfoBuildID_en)         + Build.ID
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildManufacturer, R.string.deviceInfoBuildManufacturer_en) + Build.MANUFACTURER
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildModel, R.string.deviceInfoBuildModel_en)     + Build.MODEL
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildProduct, R.string.deviceInfoBuildProduct_en) + Build.PRODUCT
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildType, R.string.deviceInfoBuildType_en)     + Build.TYPE
		    + getEmailString(m_context, forceEnglish, R.string.androidVersionPrefix, R.string.androidVersionPrefix_en)
		    + getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionIncremental, R.string.deviceInfoVersionIncremental_en) + Build.VERSION.INCREMENTAL
			+ getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionRelease, R.string.deviceInfoVersionRelease_en) + Build.VERSION.RELEASE
			+ getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionSDK, R.string.deviceInfoVersionSDK_en) + Build.VERSION.SDK_INT	
		    + getMemoryInformationString(m_context, forceEnglish);
	    
	    PackageManager pm = m_context.getPackageManager();
	    boolean bMt = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	    	
	    // Booleans are written through the true/false resources rather than Java's "true"/"false",
	    // so they also follow forceEnglish.
	    feedbackString += 
	    	  getEmailString(m_context, forceEnglish, R.string.otherFeaturePrefix, R.string.otherFeaturePrefix_en)
	        + getEmailString(m_context, forceEnglish, R.string.deviceInfoMultiTouch, R.string.deviceInfoMultiTouch_en)
	        + (bMt ? getEmailString(m_context, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue_en) : 
	        	getEmailString(m_context, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse_en));

	    boolean bMtDistinct = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
	   
	    feedbackString += getEmailString(m_context, forceEnglish, R.string.deviceInfoMultiTouchDistinct, R.string.deviceInfoMultiTouchDistinct_en) 
	    	    	        	    	        + (bMtDistinct ? getEmailString(m_context, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue_en) : 
	    	    	        	    	        getEmailString(m_context, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse_en));
	    
        return feedbackString;
    }
    /**
     * Builds the memory section from ActivityManager: the per-app memory class, whether the API
     * level reports a large memory class, and that large class when it does.
     */
    private static String getMemoryInformationString(Context context,boolean forceEnglish) {
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));

        int memoryClass = am.getMemoryClass();
		// This zero is never printed, because the large class is appended only when bLargeMemory
		// is true.
		int largeMemoryClass = 0;
		
		//Large memory class is reported from Honeycomb (API 11) onwards
		boolean bLargeMemory = false;
		// bLargeMemory is set only by this API level check, so a device at API 11 or higher always
		// reports the true resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			bLargeMemory = true;
			largeMemoryClass = HoneycombHelper.getLargeMemoryClass(am); 
		}
		
		StringBuilder memoryString = new StringBuilder(getEmailString(context, forceEnglish, R.string.deviceMemoryInformationPrefix, R.string.deviceMemoryInformationPrefix_en));
		memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoMemoryClass, R.string.deviceInfoMemoryClass_en)).append(memoryClass)
			.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryRequested, R.string.deviceInfoLargeMemoryRequested_en)).
			append(bLargeMemory ? getEmailString(context, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue_en) : 
				(getEmailString(context, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse_en)));
		
		// On an API 10 device the section ends after the false value, with no large memory class
		// entry.
		if (bLargeMemory)
			memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryClass, R.string.deviceInfoLargeMemoryClass_en))
				.append(largeMemoryClass);
		
		return memoryString.toString();
    }
    /**
     * Returns context.getString of englishResID when forceEnglish is true, otherwise of
     * nonEnglishResID. An id missing from the resources makes getString throw
     * Resources.NotFoundException.
     */
    public static String getEmailString(Context context, boolean forceEnglish, int nonEnglishResID, int englishResID)
	{
		int resId = nonEnglishResID;
		if (forceEnglish)
		{
			resId = englishResID; 
		}
    		
		return context.getString(resId);
	}
    
}
