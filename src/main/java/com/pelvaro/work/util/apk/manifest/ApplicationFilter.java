/*
 * Decides whether an app may run on this device by parsing its manifest text and comparing the
 * declared requirements with what the device reports. isApplicationAllowed feeds the text through
 * APKManifestParser, whose callback, AppFilterManifestParser, runs DoFiltering when a filter
 * element closes and stores the verdict. DoFiltering checks required features against
 * PackageManager, then required libraries against the system shared library names, then
 * configuration requirements against ConfigurationInfo from ActivityManager. It stops at the first
 * failure. The answer defaults to allowed, so text with no filter element, or text that fails to
 * parse, yields true.
 */
package com.pelvaro.work.util.apk.manifest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.util.ContentHandlersUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ApplicationFilter {

    public static class AppFilterManifestParser implements APKManifestParser.IAPKManifestParserCallback {

        /**
         * Starts as allowed and is overwritten at each filter end, so with several filter blocks
         * only the last verdict counts.
         */
        private boolean m_bFilter = true;
        private Context m_context = null;

        public AppFilterManifestParser(Context context) {
            m_context = context;
        }

        @Override
        public void onApkManifestParsed(ApkManifest apkManifest) throws SAXException {

            m_bFilter = ApplicationFilter.DoFiltering(m_context,
                                                      apkManifest.getNotSupportedScreenList(),
                                                      apkManifest.getUsesFeatureList(),
                                                      apkManifest.getUsesLibraryList(),
                                                      apkManifest.getconfigurationList());
        }

        public boolean isAllowed() {
            return m_bFilter;
        }
    }

    /**
     * Returns true unless a filter block was parsed and one of its checks failed. Errors from
     * parser setup, XML or reading are printed and still give true.
     */
    public static boolean isApplicationAllowed(Context context, String strApkManifest) {

        boolean result = true;

        try {
            AppFilterManifestParser parsercallback = new AppFilterManifestParser(context);
            SAXParser filterParser = ContentHandlersUtils.getSaxParserFactoryInstance()
                                                         .newSAXParser();
            XMLReader reader = filterParser.getXMLReader();
            reader.setContentHandler(new APKManifestParser(parsercallback));
            reader.parse(new InputSource(new StringReader(strApkManifest)));
            // Read after parse returns, by which time every filter end has already run the
            // callback.
            result = parsercallback.isAllowed();
        } catch (ParserConfigurationException pconfigEx) {
            pconfigEx.printStackTrace();
        } catch (SAXException saxEx) {
            saxEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return result;
    }

    /**
     * Checks run in the order feature, library, configuration, each only if the one before passed.
     * A missing feature therefore skips both the library lookup and the configuration query.
     */
    public static boolean DoFiltering(Context context,
                                        ArrayList<String> notsupportedscreens,
                                        ArrayList<ApkManifest.ManifestUsesFeature> feature,
                                        ArrayList<String> library,
                                        ArrayList<String> configuration) {
        PackageManager pkgManager = context.getPackageManager();
        boolean bAllowFilter = DoFilterFeature(feature, pkgManager);
        if (bAllowFilter) {
            bAllowFilter = DoFilterLibrary(library, pkgManager);
            if (bAllowFilter) {
                bAllowFilter = DoConfiguration(configuration, context);
            }
        }
        return bAllowFilter;
    }

    private static boolean DoFilterLibrary(ArrayList<String> library, PackageManager pkgManager) {
        boolean bLibrary = true;

        // An empty list needs no lookup and passes.
        if (!library.isEmpty()) {
            String[] strSharedLibrary = pkgManager.getSystemSharedLibraryNames();
            // Every listed library must match some system shared library, compared after trimming
            // and ignoring case. For example " com.example.lib " matches "com.example.lib"; the
            // first name with no match fails the check.
            for (int i = 0; i < library.size(); i++) {
                boolean bFoundIt = false;
                for (String sharedLib : strSharedLibrary) {
                    if (library.get(i).trim().equalsIgnoreCase(sharedLib)) {
                        bFoundIt = true;
                        break;
                    }
                }
                if (!bFoundIt) {
                    bLibrary = false;
                    break;
                }
            }
        }
        return bLibrary;
    }

    private static boolean DoFilterFeature(ArrayList<ApkManifest.ManifestUsesFeature> featureList, PackageManager pkgManager) {

        boolean boolfeature = true;
        String featureName;

        // Optional features and entries without a name are skipped. Every other feature must be
        // present on the device, and the first missing one fails the check.
        for (ApkManifest.ManifestUsesFeature feature : featureList) {
            boolean boolreq = feature.getRequired();
            if (boolreq == false) {
                continue;
            }
            featureName = feature.geName();
            if (featureName == null) {
                continue;
            }
            // The two screen orientation features go through CheckOrientationRequired, which also
            // accepts a device that reports no orientation at all.
            if ("android.hardware.screen.landscape".equals(featureName) || "android.hardware.screen.portrait".equals(featureName)) {
                if (!CheckOrientationRequired(featureName, pkgManager)) {
                    boolfeature = false;
                    break;
                }
            } else {
                if (!pkgManager.hasSystemFeature(featureName)) {
                    boolfeature = false;
                    break;
                }
            }
        }
        return boolfeature;
    }

    /**
     * A device that declares only portrait fails a required landscape feature. A device that
     * declares both orientations, or neither, passes.
     */
    private static boolean CheckOrientationRequired(String featureName, PackageManager pkgManager) {

        //A device that declares neither orientation feature is treated as supporting the requested one

        boolean boolfeature = pkgManager.hasSystemFeature(featureName);
        if (!boolfeature && !pkgManager.hasSystemFeature("android.hardware.screen.landscape")
        		 && !pkgManager.hasSystemFeature("android.hardware.screen.portrait")) {
            boolfeature = true;
        }
        return boolfeature;
    }

    private static boolean DoConfiguration(ArrayList<String> configuration, Context context) {

        boolean bConf = true;

        //only if we want to filter on something
        if (!configuration.isEmpty()) {
           // The device's input configuration is read once, and every entry is checked against it.
           ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
           ConfigurationInfo info = am.getDeviceConfigurationInfo();

            for(String config: configuration) {

                // Boolean entries are stored as the bare attribute name, so they equal the
                // constant and match here. Valued entries carry a delimiter and fall through to
                // the checks below.
                if (ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV.contains(config)) {
                    // A set bit in reqInputFeatures means the device provides that input; a clear
                    // bit fails the check.
                    if ((info.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_FIVE_WAY_NAV) == 0) {
                        bConf = false;
                        break;
                    }
                } else if (ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD.contains(config)) {
                    if ((info.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_HARD_KEYBOARD) == 0) {
                        bConf = false;
                        break;
                    }
                } else {

                    if(config.contains(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE)) {
                        String strkey = config;
                        // The value is the text after the first delimiter. For
                        // "android:reqKeyboardType|qwerty" it is "qwerty", which matches
                        // qwerty(2), so the check fails unless info.reqKeyboardType is 2. A value
                        // that names no constant is not checked.
                        strkey = strkey.substring(strkey.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER)+1, strkey.length());
                        for (ApkManifestConstants.KeyBoardType key : ApkManifestConstants.KeyBoardType.values()) {
                            if (strkey.trim().equalsIgnoreCase(key.name()) && key.getKbType() != info.reqKeyboardType) {
                                bConf = false;
                                break;
                            }
                        }
                    } else
                    if (config.contains(ApkManifestConstants.QNAME_ATTR_NAVIGATION)) {
                        String strNav = config;
                        // Navigation works the same way; for example "dpad" requires
                        // info.reqNavigation to be 2.
                        strNav = strNav.substring(strNav.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER)+1, strNav.length());
                        for (ApkManifestConstants.NavigationType nav : ApkManifestConstants.NavigationType.values()) {
                            if (strNav.trim().equalsIgnoreCase(nav.name()) && nav.getNavType() != info.reqNavigation) {
                                bConf = false;
                                break;
                            }
                        }
                    } else
                    if (config.contains(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN)) {
                        String strTouch = config;
                        // Touch screen works likewise; "finger" requires info.reqTouchScreen to be
                        // 3.
                        strTouch = strTouch.substring(strTouch.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER) + 1, strTouch.length());
                        for (ApkManifestConstants.TouchScreenReq touch : ApkManifestConstants.TouchScreenReq.values()) {
                            if (strTouch.trim().equalsIgnoreCase(touch.name()) && touch.getTouchScreen() != info.reqTouchScreen) {
                                bConf = false;
                                break;
                            }
                        }
                    }
                }
                // The break inside an enum loop leaves only that loop, so this break is what stops
                // the walk over the remaining entries.
                if (bConf == false) {
                    break;
                }
            }
        }
        return bConf;
    }
}
