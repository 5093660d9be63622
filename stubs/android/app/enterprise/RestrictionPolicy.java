// Stand-in for the Samsung enterprise SDK (device firmware): RestrictionPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class RestrictionPolicy extends PolicyState {
    public RestrictionPolicy(String scope) { super(scope); }
    public boolean allowAndroidBeam(Boolean allow) { return set("allowAndroidBeam", allow); }
    public boolean allowAudioRecord(Boolean allow) { return set("allowAudioRecord", allow); }
    public boolean allowBluetooth(Boolean allow) { return set("allowBluetooth", allow); }
    public boolean allowClipboardShare(Boolean allow) { return set("allowClipboardShare", allow); }
    public boolean allowFactoryReset(Boolean allow) { return set("allowFactoryReset", allow); }
    public boolean allowOTAUpgrade(Boolean allow) { return set("allowOTAUpgrade", allow); }
    public boolean allowPowerOff(Boolean allow) { return set("allowPowerOff", allow); }
    public boolean allowSBeam(Boolean allow) { return set("allowSBeam", allow); }
    public boolean allowSVoice(Boolean allow) { return set("allowSVoice", allow); }
    public boolean allowSettingsChanges(Boolean allow) { return set("allowSettingsChanges", allow); }
    public boolean allowShareList(Boolean allow) { return set("allowShareList", allow); }
    public boolean allowStopSystemApp(Boolean allow) { return set("allowStopSystemApp", allow); }
    public boolean allowUsbHostStorage(Boolean allow) { return set("allowUsbHostStorage", allow); }
    public boolean allowVideoRecord(Boolean allow) { return set("allowVideoRecord", allow); }
    public boolean allowWallpaperChange(boolean allow) { return set("allowWallpaperChange", allow); }
    public boolean allowWiFi(Boolean allow) { return set("allowWiFi", allow); }
    public boolean allowWifiDirect(Boolean allow) { return set("allowWifiDirect", allow); }
    public boolean setAllowNonMarketApps(Boolean allow) { return set("setAllowNonMarketApps", allow); }
    public boolean setBackgroundData(Boolean enable) { return set("setBackgroundData", enable); }
    public boolean setBackup(Boolean enable) { return set("setBackup", enable); }
    public boolean setBluetoothTethering(Boolean enable) { return set("setBluetoothTethering", enable); }
    public boolean setCameraState(Boolean enable) { return set("setCameraState", enable); }
    public boolean setCellularData(Boolean enable) { return set("setCellularData", enable); }
    public boolean setClipboardEnabled(Boolean enable) { return set("setClipboardEnabled", enable); }
    public boolean setEnableNFC(Boolean enable) { return set("setEnableNFC", enable); }
    public boolean setHomeKeyState(Boolean enable) { return set("setHomeKeyState", enable); }
    public boolean setMicrophoneState(Boolean enable) { return set("setMicrophoneState", enable); }
    public boolean setMockLocation(Boolean enable) { return set("setMockLocation", enable); }
    public boolean setScreenCapture(Boolean enable) { return set("setScreenCapture", enable); }
    public boolean setSdCardState(Boolean enable) { return set("setSdCardState", enable); }
    public boolean setTethering(Boolean enable) { return set("setTethering", enable); }
    public boolean setUsbDebuggingEnabled(Boolean enable) { return set("setUsbDebuggingEnabled", enable); }
    public boolean setUsbKiesAvailability(Boolean enable) { return set("setUsbKiesAvailability", enable); }
    public boolean setUsbMassStorage(Boolean enable) { return set("setUsbMassStorage", enable); }
    public boolean setUsbMediaPlayerAvailability(Boolean enable) { return set("setUsbMediaPlayerAvailability", enable); }
    public boolean setUsbTethering(Boolean enable) { return set("setUsbTethering", enable); }
    public boolean setWifiTethering(Boolean enable) { return set("setWifiTethering", enable); }
}
