/*
 * Holds one geofence policy: a center point, a radius and a precision, several times kept as a
 * number plus a unit, the actions to take on a breach, and a breach status. The conversion methods
 * turn the stored values into meters or milliseconds. isGeofenceBreached builds a Location from
 * the center and compares its distance from a given location against the radius in meters. The
 * unit fields start out null until their setters run, so each must be set before the method that
 * converts it is called; status starts as NOT_BREACHED.
 */
package com.pelvaro.work.location.geofence.policy;

import android.location.Location;

import java.io.Serializable;

public class GeofencePolicy implements Serializable {
    /**
     * Each rate is the number of meters in one of that unit, so multiplying a length by it gives
     * meters; METERS has no rate because its factor is 1.
     */
    private static final float KILO_TO_METER_RATE = 1000;
    private static final float MILE_TO_METER_RATE = 1609.34f;
    private static final float FEET_TO_METER_RATE = 0.3048f;
    private static final float YARD_TO_METER_RATE = 0.9144f;

    public enum LengthUnit {
        FEET,
        YARDS,
        MILES,
        METERS,
        KILOMETERS
    }

    public enum TimeUnit {
        SECONDS,
        MINUTES,
        HOURS,
        DAYS
    }

    public enum Status {
        NOT_BREACHED,
        PENDING_BREACH,
        BREACHED
    }


    /**
     * Latitude and longitude are stored as floats and widened to double when getCenter copies them
     * into a Location.
     */
    private float centerLatitude;
    private float centerLongitude;
    /**
     * Every length or time below is stored as a raw number paired with its own unit field; read
     * them through the InMeter or InMillis methods rather than using the raw number on its own.
     */
    private float radius;
    private LengthUnit radiusUnit;
    private float precision;
    private LengthUnit precisionUnit;
    private long pollInterval;
    private TimeUnit pollIntervalUnit;
    private long gpsTimeout;
    private TimeUnit gpsTimeoutUnit;
    /**
     * The breach actions and their delays are only stored here; this class does not act on them.
     */
    private boolean selectiveWipeOnBreachEnabled;
    private boolean notificationOnBreachEnabled;
    private boolean deviceLockOnBreachEnabled;
    private String deviceLockPIN;
    private boolean deviceLockDelayEnabled;
    private long deviceLockDelay;
    private TimeUnit deviceLockDelayUnit;
    private boolean selectiveWipeDelayEnabled;
    private long selectiveWipeDelay;
    private TimeUnit selectiveWipeDelayUnit;

    /**
     * The policy starts as not breached, and only setStatus changes it.
     */
    private Status status = Status.NOT_BREACHED;

    /**
     * SECONDS has no case and keeps the default of 1. For example, HOURS gives 60*60 = 3600. A
     * null unit makes the switch throw a NullPointerException.
     */
    public static long getTimeUnitInSeconds(TimeUnit timeUnit){
        long result = 1;
        switch(timeUnit){
            case MINUTES:result = 60 ;break;
            case HOURS:result = 60*60;break;
            case DAYS:result = 60*60*24;break;
        }
        return result;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(float centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(float centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public LengthUnit getRadiusUnit() {
        return radiusUnit;
    }

    public void setRadiusUnit(LengthUnit radiusUnit) {
        this.radiusUnit = radiusUnit;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    public LengthUnit getPrecisionUnit() {
        return precisionUnit;
    }

    public void setPrecisionUnit(LengthUnit precisionUnit) {
        this.precisionUnit = precisionUnit;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public TimeUnit getPollIntervalUnit() {
        return pollIntervalUnit;
    }

    public void setPollIntervalUnit(TimeUnit pollIntervalUnit) {
        this.pollIntervalUnit = pollIntervalUnit;
    }

    public long getGpsTimeout() {
        return gpsTimeout;
    }

    public void setGpsTimeout(long gpsTimeout) {
        this.gpsTimeout = gpsTimeout;
    }

    public TimeUnit getGpsTimeoutUnit() {
        return gpsTimeoutUnit;
    }

    public void setGpsTimeoutUnit(TimeUnit gpsTimeoutUnit) {
        this.gpsTimeoutUnit = gpsTimeoutUnit;
    }


    public boolean isSelectiveWipeOnBreachEnabled() {
        return selectiveWipeOnBreachEnabled;
    }

    public void setSelectiveWipeOnBreachEnabled(boolean selectiveWipeOnBreachEnabled) {
        this.selectiveWipeOnBreachEnabled = selectiveWipeOnBreachEnabled;
    }

    public void setSelectiveWipeDelayEnabled(boolean selectiveWipeDelayEnabled) {
        this.selectiveWipeDelayEnabled = selectiveWipeDelayEnabled;
    }
    public boolean isSelectiveWipeDelayEnabled() {
        return selectiveWipeDelayEnabled;
    }

    public long getSelectiveWipeDelay() {
        return selectiveWipeDelay;
    }

    public void setSelectiveWipeDelay(long selectiveWipeDelay) {
        this.selectiveWipeDelay = selectiveWipeDelay;
    }

    public TimeUnit getSelectiveWipeDelayUnit() {
        return selectiveWipeDelayUnit;
    }

    public void setSelectiveWipeDelayUnit(TimeUnit selectiveWipeDelayUnit) {
        this.selectiveWipeDelayUnit = selectiveWipeDelayUnit;
    }

    public boolean isNotificationOnBreachEnabled() {
        return notificationOnBreachEnabled;
    }

    public void setNotificationOnBreachEnabled(boolean notificationOnBreachEnabled) {
        this.notificationOnBreachEnabled = notificationOnBreachEnabled;
    }

    public boolean isDeviceLockOnBreachEnabled() {
        return deviceLockOnBreachEnabled;
    }

    public void setDeviceLockOnBreachEnabled(boolean deviceLockOnBreachEnabled) {
        this.deviceLockOnBreachEnabled = deviceLockOnBreachEnabled;
    }

    public String getDeviceLockPIN() {
        return deviceLockPIN;
    }

    public void setDeviceLockPIN(String deviceLockPIN) {
        this.deviceLockPIN = deviceLockPIN;
    }


    public boolean isDeviceLockDelayEnabled() {
        return deviceLockDelayEnabled;
    }

    public void setDeviceLockDelayEnabled(boolean deviceLockDelayEnabled) {
        this.deviceLockDelayEnabled = deviceLockDelayEnabled;
    }

    public long getDeviceLockDelay() {
        return deviceLockDelay;
    }

    public void setDeviceLockDelay(long deviceLockDelay) {
        this.deviceLockDelay = deviceLockDelay;
    }
    public TimeUnit getDeviceLockDelayUnit() {
        return deviceLockDelayUnit;
    }

    public void setDeviceLockDelayUnit(TimeUnit deviceLockDelayUnit) {
        this.deviceLockDelayUnit = deviceLockDelayUnit;
    }


    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * METERS has no case, so the radius is returned unchanged. For example, 2 MILES gives 2 *
     * 1609.34 = 3218.68 meters.
     */
    public float getGeofenceRadiusInMeter(){
        float result =radius;
        // Switching on a null radiusUnit throws a NullPointerException, so the radius unit must be
        // set before this is called.
        switch(radiusUnit){
            case KILOMETERS:
                result *= KILO_TO_METER_RATE;
                break;
            case MILES:
                result *= MILE_TO_METER_RATE;
                break;
            case FEET:
                result *= FEET_TO_METER_RATE;
                break;
            case YARDS:
                result *= YARD_TO_METER_RATE;
                break;

        }
        return result;
    }

    /**
     * The value is scaled to seconds and then to milliseconds. For example, 5 MINUTES gives 5 * 60
     * * 1000 = 300000.
     */
    public long getGpsTimeoutInMillis(){
        return gpsTimeout*getTimeUnitInSeconds(gpsTimeoutUnit)*1000;
    }


    public long getSelectiveWipeDelayInMillis(){
        // This uses the same conversion as the GPS timeout, applied to the selective wipe delay
        // and its unit.
        return selectiveWipeDelay*getTimeUnitInSeconds(selectiveWipeDelayUnit)*1000;
    }

    public long getDeviceLockDelayInMillis(){
        return deviceLockDelay*getTimeUnitInSeconds(deviceLockDelayUnit)*1000;
    }


    public long getPollIntervalInMillis(){
        // The poll interval is converted the same way; for example, 30 SECONDS gives 30 * 1 * 1000
        // = 30000 ms.
        return pollInterval*getTimeUnitInSeconds(pollIntervalUnit)*1000;
    }

    public Location getCenter(){
        // A fresh Location is built on each call, and only its latitude and longitude are set.
        Location centerLocation = new Location("gps");
        centerLocation.setLatitude(getCenterLatitude());
        centerLocation.setLongitude(getCenterLongitude());
        return centerLocation;
    }

    /**
     * Location.distanceTo returns meters, which is why the radius is converted to meters first. A
     * distance equal to the radius counts as a breach; for example, with a radius of 100 m, a
     * distance of 100 m returns true and 99.9 m returns false.
     */
    public boolean isGeofenceBreached(Location location){

        float radiusInMeter = getGeofenceRadiusInMeter();
        float distance = location.distanceTo(getCenter());
        return !(distance < radiusInMeter);
    }
}
