/*
 * Fills a GeofencePolicy from an XML document as a SAX parser reports its elements. Each "parm"
 * element carries a name attribute and a value attribute. The name chooses which setter receives
 * the value, and the value is first parsed into the type that setter takes. The caller passes in
 * the policy and reads it back once parsing is done.
 */
package com.pelvaro.work.location.geofence.policy;

import com.pelvaro.work.log.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GeofencePolicyHandler extends DefaultHandler {
    static final Logger logger = Logger.getLogger("GeofencePolicyHandler");
    /**
     * The policy is changed in place as each element arrives; the handler keeps no other state.
     */
    private final GeofencePolicy policy;

    public GeofencePolicyHandler(GeofencePolicy policy){
        this.policy = policy;

    }
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Elements other than "parm" are ignored, and so is a "parm" whose name matches none of
        // the branches. If the same name appears more than once, the later value overwrites the
        // earlier one.
        if(localName.equals("parm")) {
            String value = attributes.getValue("value");
            String name = attributes.getValue("name");
            // Long.parseLong and Float.parseFloat throw NumberFormatException on text that is not
            // a number or on a missing value. These exceptions propagate out of startElement and
            // end the parse.
            if ("gpsTimeoutValue".equals(name)) {
                this.policy.setGpsTimeout(Long.parseLong(value));
            } else if ("gpsTimeoutUnit".equals(name)) {
                // Enum valueOf needs the exact constant name, such as "MINUTES". Any other text,
                // including "minutes", throws IllegalArgumentException, and a missing value throws
                // NullPointerException.
                this.policy.setGpsTimeoutUnit(GeofencePolicy.TimeUnit.valueOf(value));
            } else if ("gpsPollIntervalValue".equals(name)) {
                this.policy.setPollInterval(Long.parseLong(value));
            } else if ("gpsPollIntervalUnit".equals(name)) {
                this.policy.setPollIntervalUnit(GeofencePolicy.TimeUnit.valueOf(value));
            } else if ("gpsPrecisionValue".equals(name)) {
                this.policy.setPrecision(Float.parseFloat(value));
            } else if ("gpsPrecisionUnit".equals(name)) {
                this.policy.setPrecisionUnit(GeofencePolicy.LengthUnit.valueOf(value));
            } else if ("gpsPerimeterValue".equals(name)) {
                this.policy.setRadius(Float.parseFloat(value));
            } else if ("gpsPerimeterUnit".equals(name)) {
                this.policy.setRadiusUnit(GeofencePolicy.LengthUnit.valueOf(value));
            } else if ("gpsLatCenterPoint".equals(name)) {
                this.policy.setCenterLatitude(Float.parseFloat(value));
            } else if ("gpsLongCenterPoint".equals(name)) {
                this.policy.setCenterLongitude(Float.parseFloat(value));
            } else if ("selectiveWipeOnPerimterBreach".equals(name)) {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text or a missing attribute gives false.
                this.policy.setSelectiveWipeOnBreachEnabled(Boolean.parseBoolean(value));
            } else if ("enableWipeDelay".equals(name)) {
                this.policy.setSelectiveWipeDelayEnabled(Boolean.parseBoolean(value));
            } else if ("wipeDelayValue".equals(name)){
                this.policy.setSelectiveWipeDelay(Long.parseLong(value));
            }else if ("wipeDelayUnit".equals(name)){
                this.policy.setSelectiveWipeDelayUnit(GeofencePolicy.TimeUnit.valueOf(value));
            }else if ("locNoteOnPerimeterBreach".equals(name)) {
                this.policy.setNotificationOnBreachEnabled(Boolean.parseBoolean(value));
            } else if ("lockDeviceOnPerimterBreach".equals(name)) {
                this.policy.setDeviceLockOnBreachEnabled(Boolean.parseBoolean(value));
            } else if ("deviceLockPIN".equals(name)) {
                // The PIN is stored as the raw attribute text, and it is null when the value
                // attribute is absent.
                this.policy.setDeviceLockPIN(value);
            } else if ("enableDeviceLockDelay".equals(name)) {
                this.policy.setDeviceLockDelayEnabled(Boolean.parseBoolean(value));
            }else if ("deviceLockDelayValue".equals(name)) {
                this.policy.setDeviceLockDelay(Long.parseLong(value));
            }else if ("deviceLockDelayUnit".equals(name)) {
                this.policy.setDeviceLockDelayUnit(GeofencePolicy.TimeUnit.valueOf(value));
            }
        }
    }

}
