/*
 * Turns SAX events for a manifest-like XML document into ApkManifest objects and hands each one to
 * a callback. A filter element starts a fresh ApkManifest. The uses-feature, supports-screens,
 * uses-configuration and uses-library elements that follow append to that object's lists. When the
 * filter element closes, the filled object goes to the callback. The current manifest lives in a
 * field between events, so one instance should drive one parse at a time; events the class does
 * not need have empty bodies only to satisfy ContentHandler.
 */
package com.pelvaro.work.util.apk.manifest;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class APKManifestParser implements ContentHandler {

    /**
     * Receives each completed manifest when its filter element closes. A SAXException thrown from
     * here propagates out of endElement and so aborts the parse.
     */
    public interface IAPKManifestParserCallback {
        void onApkManifestParsed(ApkManifest apkManifest) throws SAXException;
    }

    private static final String APP_FILTER = "filter";
    private static final int ALLOC_SIZE = 256;
    private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);
    private IAPKManifestParserCallback m_filterParserCallback;
    /**
     * The manifest being filled, replaced at every filter start. The other elements add to it, so
     * a filter element must open before any of them. A document with several filter blocks yields
     * one callback per block.
     */
    private ApkManifest m_apkmanifest;

    /**
     * With no callback the handler still builds manifests, but endElement notifies nobody.
     */
    public APKManifestParser() {

    }
    
    /**
     * Rejects null so that a handler built this way always has a callback to call at the filter
     * end.
     */
    public APKManifestParser(IAPKManifestParserCallback callback) {
            if (callback == null) {
                throw new IllegalArgumentException("callback");
            }

            m_filterParserCallback = callback;
        }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        m_element.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {

        // Element names are compared, ignoring case, with localName. SAX leaves localName empty
        // when namespace processing is off, and an empty name matches none of these branches.
        if (APP_FILTER.equalsIgnoreCase(localName)) {
            m_apkmanifest = new ApkManifest();

        }
        else if (ApkManifestConstants.MANIFEST_USES_FEATURE.equalsIgnoreCase(localName)) {

            // Starts out required with glEsVersion 0, so a bare uses-feature element counts as a
            // required feature with no name.
            ApkManifest.ManifestUsesFeature manifestFeature = new ApkManifest.ManifestUsesFeature();
            // Attributes are looked up by qualified name, so the document must use the literal
            // "android:" prefix. The same attribute under another prefix is not found.
            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME) != -1) {
                String attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
                if (attsValue != null)
                    manifestFeature.m_attsName = attsValue;
            }

            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_REQUIRED) != -1) {
                String attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_REQUIRED);
                // Boolean.valueOf yields true only for "true" in any case. So required="TRUE"
                // keeps the feature required, while "yes" or "0" makes it optional.
                if (attsValue != null)
                    manifestFeature.m_bRequired = Boolean.valueOf(attsValue).booleanValue();
            }

            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_GLESVERSION) != -1) {
                String attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_GLESVERSION);
                if (attsValue != null) {
                    // The value may be decimal or hexadecimal, for example "0x00020000"; text
                    // that does not parse is ignored and leaves the default 0.
                    try {
                        int glesversion = Integer.decode(attsValue.trim());
                        manifestFeature.m_attsGlEsVersion = glesversion;
                    } catch (NumberFormatException e) {
                    }
                }
            }

            m_apkmanifest.m_feature.add(manifestFeature);

        }

        else if (ApkManifestConstants.MANIFEST_SUPPORTS_SCREENS.equalsIgnoreCase(localName)) {

            // Every attribute whose value is "false" is listed by local name. For example
            // android:largeScreens="false" adds "largeScreens".
            for(int s=0; s<atts.getLength(); s++) {
                // Only the value is tested, so any attribute of supports-screens that is set to
                // false gets listed, not only the screen sizes.
                if ("false".equalsIgnoreCase(atts.getValue(s))) {
                    m_apkmanifest.m_notsupportedscreens.add(atts.getLocalName(s));
                }
            }
        }
        else if (ApkManifestConstants.MANIFEST_USES_CONFIGURATION.equalsIgnoreCase(localName)) {

            // A boolean requirement is stored as the bare qualified name when its value is true. A
            // valued requirement is stored as name, delimiter and value, so
            // reqKeyboardType="qwerty" becomes "android:reqKeyboardType|qwerty"; DoConfiguration
            // later splits such entries at the delimiter.
            String attsValue;
            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV) != -1) {
                attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV);
                // A false or unparseable value adds nothing, so reqFiveWayNav="false" places no
                // requirement.
                if (attsValue != null && Boolean.valueOf(attsValue)) {
                    m_apkmanifest.m_configuration.add(ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV);
                }
            }

            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD) != -1) {
                attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD);
                if (attsValue != null && Boolean.valueOf(attsValue)) {
                    m_apkmanifest.m_configuration.add(ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD);
                }
            }

            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE) != -1) {
                attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE);
                if (attsValue != null) {
                   m_apkmanifest.m_configuration.add(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE+ ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsValue);
                }
            }


            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAVIGATION) != -1) {
                attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAVIGATION);
                if (attsValue != null) {
                   m_apkmanifest.m_configuration.add(ApkManifestConstants.QNAME_ATTR_NAVIGATION+ ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsValue);
                }
            }

            if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN) != -1) {
                attsValue = atts.getValue(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN);
                if (attsValue != null) {
                   m_apkmanifest.m_configuration.add(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN+ ApkManifestConstants.MANIFEST_ELE_DELIMITER + attsValue);
                }
            }
       }

        else if (ApkManifestConstants.MANIFEST_USES_LIBRARY.equalsIgnoreCase(localName)) {
            // A library name is listed when android:required is absent or parses as true. If the
            // attribute is present with any other value, such as "false", the library stays out of
            // the list the filter checks.
            int reqdindex = atts.getIndex(ApkManifestConstants.QNAME_ATTR_REQUIRED);
            int nameindex  = atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME);
            if (reqdindex != -1) {
                String attsvalue = atts.getValue(ApkManifestConstants.QNAME_ATTR_REQUIRED);
                if (attsvalue != null) {
                    if (Boolean.valueOf(attsvalue)) {
                        if (nameindex != -1) {
                            attsvalue = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
                            if (attsvalue != null) {
                                m_apkmanifest.m_library.add(attsvalue);
                            }
                        }
                    }
                }
                else {
                    if (reqdindex == -1) {
                        if (nameindex != -1) {
                            attsvalue = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
                            if (attsvalue != null) {
                                m_apkmanifest.m_library.add(attsvalue);
                            }
                        }
                    }
                }
            }
            else {
                // android:required is absent in this branch, so the library counts as required by
                // default.
                if (atts.getIndex(ApkManifestConstants.QNAME_ATTR_NAME) != -1) {
                    String attsvalue = atts.getValue(ApkManifestConstants.QNAME_ATTR_NAME);
                    if (attsvalue != null) {
                        m_apkmanifest.m_library.add(attsvalue);
                    }
                }
            }
        }

        m_element.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (APP_FILTER.equals(localName) && null != m_filterParserCallback) {
            // The object passed is the one still held in m_apkmanifest; it is replaced only when
            // the next filter element starts.
            m_filterParserCallback.onApkManifestParsed(m_apkmanifest);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }
}
