// Stand-in for the Samsung enterprise SDK (device firmware): EnterpriseDeviceManager.
// Plain stand-in: it keeps what is set and answers from it.
// The device answers getSystemService("enterprise_policy") with it (ENTERPRISE_POLICY_SERVICE).
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {
    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";
    public enum EnterpriseSdkVersion { ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_2_1, ENTERPRISE_SDK_VERSION_2_2, ENTERPRISE_SDK_VERSION_3, ENTERPRISE_SDK_VERSION_4, ENTERPRISE_SDK_VERSION_4_0_1, ENTERPRISE_SDK_VERSION_4_1, ENTERPRISE_SDK_VERSION_5, ENTERPRISE_SDK_VERSION_5_1, ENTERPRISE_SDK_VERSION_5_2, ENTERPRISE_SDK_VERSION_5_3, ENTERPRISE_SDK_VERSION_5_4 }
    private final Context context;
    private final EnterpriseSdkVersion version;
    public EnterpriseDeviceManager(Context context, EnterpriseSdkVersion version) { this.context = context; this.version = version; }
    public EnterpriseSdkVersion getEnterpriseSdkVer() { return version; }
    public ApplicationPolicy getApplicationPolicy() { return new ApplicationPolicy(context, "device"); }
    public ApnSettingsPolicy getApnSettingsPolicy() { return new ApnSettingsPolicy(); }
    public BluetoothPolicy getBluetoothPolicy() { return new BluetoothPolicy("device"); }
    public BrowserPolicy getBrowserPolicy() { return new BrowserPolicy("device"); }
    public DateTimePolicy getDateTimePolicy() { return new DateTimePolicy(); }
    public DeviceAccountPolicy getDeviceAccountPolicy() { return new DeviceAccountPolicy("device"); }
    public DeviceInventory getDeviceInventory() { return new DeviceInventory(); }
    public EmailPolicy getEmailPolicy() { return new EmailPolicy(); }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return new ExchangeAccountPolicy("device"); }
    public FirewallPolicy getFirewallPolicy() { return new FirewallPolicy("device"); }
    public LocationPolicy getLocationPolicy() { return new LocationPolicy(); }
    public PasswordPolicy getPasswordPolicy() { return new PasswordPolicy("device"); }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return new PhoneRestrictionPolicy(); }
    public RestrictionPolicy getRestrictionPolicy() { return new RestrictionPolicy("device"); }
    public RoamingPolicy getRoamingPolicy() { return new RoamingPolicy(); }
    public SSOPolicy getSSOPolicy(String servicePackage) { return new SSOPolicy(context, servicePackage); }
    public SecurityPolicy getSecurityPolicy() { return new SecurityPolicy(context, "device"); }
    public VpnPolicy getVpnPolicy() { return new VpnPolicy(); }
    public WifiPolicy getWifiPolicy() { return new WifiPolicy(); }
}
