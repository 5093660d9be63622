// Stand-in for the Samsung enterprise SDK (device firmware): BrowserPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class BrowserPolicy extends PolicyState {
    public BrowserPolicy(String scope) { super(scope); }
    public boolean clearHttpProxy() { return clear("setHttpProxy"); }
    public boolean setAutoFillSetting(boolean enable) { return set("setAutoFillSetting", enable); }
    public boolean setCookiesSetting(boolean enable) { return set("setCookiesSetting", enable); }
    public boolean setForceFraudWarningSetting(boolean enable) { return set("setForceFraudWarningSetting", enable); }
    public boolean setHttpProxy(String proxy) { return set("setHttpProxy", proxy); }
    public boolean setJavaScriptSetting(boolean enable) { return set("setJavaScriptSetting", enable); }
    public boolean setPopupsSetting(boolean enable) { return set("setPopupsSetting", enable); }
}
