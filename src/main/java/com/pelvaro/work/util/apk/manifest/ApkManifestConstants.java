/*
 * Names the elements and attributes the parser matches, and the words allowed in
 * uses-configuration values. Element names are compared, ignoring case, with SAX local names.
 * Attribute constants are full qualified names with the "android:" prefix and are passed to
 * Attributes.getIndex and getValue. Each enum maps a configuration word to an integer that
 * ApplicationFilter compares with the matching ConfigurationInfo field of the device. The word is
 * matched against the constant's name, ignoring case.
 */
package com.pelvaro.work.util.apk.manifest;

public final class ApkManifestConstants {

    //Manifest elements
    public static final String MANIFEST_USES_FEATURE = "uses-feature";
    public static final String MANIFEST_USES_PERMISSION="uses-permission";
    public static final String MANIFEST_SUPPORTS_SCREENS = "supports-screens";
    public static final String MANIFEST_USES_LIBRARY = "uses-library";
    public static final String MANIFEST_USES_CONFIGURATION = "uses-configuration";
    /**
     * Separates the attribute name from its value in uses-configuration entries. ApplicationFilter
     * takes everything after its first occurrence as the value.
     */
    public static final String MANIFEST_ELE_DELIMITER = "|";

    //Qualified names of attributes
    public static final String QNAME_ATTR_SMALLSCREENS="android:smallScreens";
    public static final String QNAME_ATTR_NORMALSCREENS="android:normalScreens";
    public static final String QNAME_ATTR_LARGESCREENS="android:largeScreens";
    public static final String QNAME_ATTR_ANYDENSITY="android:anyDensity";
    public static final String QNAME_ATTR_RESIZEABLE="android:resizeable";
    public static final String QNAME_ATTR_FIVEWAYNAV="android:reqFiveWayNav";
    public static final String QNAME_ATTR_HARDKEYBOARD="android:reqHardKeyboard";
    public static final String QNAME_ATTR_KEYBOARDTYPE="android:reqKeyboardType";
    public static final String QNAME_ATTR_NAVIGATION="android:reqNavigation";
    public static final String QNAME_ATTR_TOUCHSCREEN="android:reqTouchScreen";
    public static final String QNAME_ATTR_GLESVERSION="android:glEsVersion";
    public static final String QNAME_ATTR_NAME="android:name";
    public static final String QNAME_ATTR_REQUIRED="android:required";

    /**
     * Words are matched by constant name, so a manifest value that names no constant here places
     * no keyboard requirement.
     */
    public static enum KeyBoardType {
        undefined(0),
        nokeys(1),
        qwerty(2),
        twelevekey(3);

        private int kbtype;

        private KeyBoardType(int kbtype) {
            this.kbtype = kbtype;
        }

        public int getKbType() {
            return kbtype;
        }
    }

    /**
     * Each code is compared with ConfigurationInfo.reqNavigation when the manifest names the
     * matching word.
     */
    public static enum NavigationType {
        undefined(0),
        nonav(1),
        dpad(2),
        trackball(3),
        wheel(4);

        private int navtype;

        private NavigationType(int navtype) {
            this.navtype = navtype;
        }

        public int getNavType() {
            return navtype;
        }
    }

    /**
     * Each code is compared with ConfigurationInfo.reqTouchScreen when the manifest names the
     * matching word.
     */
    public static enum TouchScreenReq {
        undefined(0),
        notouch(1),
        stylus(2),
        finger(3);

        private int touch;

        private TouchScreenReq(int touch) {
            this.touch = touch;
        }

        public int getTouchScreen() {
            return touch;
        }
    }


}
