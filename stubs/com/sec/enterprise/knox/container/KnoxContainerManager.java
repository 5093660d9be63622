// Stand-in for the Samsung Knox SDK (device firmware): KnoxContainerManager.
// Plain stand-in: it keeps what is set and answers from it.
// The containers are those of the container manager stand-in.
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.app.enterprise.FirewallPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;
import com.sec.enterprise.knox.AdvancedRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.certificate.CertificatePolicy;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;
import java.util.ArrayList;
import java.util.List;

public class KnoxContainerManager {
    private static final List<KnoxConfigurationType> TYPES = new ArrayList<KnoxConfigurationType>();
    static { TYPES.add(new KnoxConfigurationType("knox-b2b")); }
    private final Context context;
    private final String scope;
    public KnoxContainerManager(Context context, int id) { this.context = context; this.scope = "container" + id; }
    public static List<Integer> getContainers() { List<Integer> l = new ArrayList<Integer>(); for (EnterpriseContainerObject o : EnterpriseContainerManager.getOwnContainers()) l.add(o.getContainerId()); return l; }
    public static List<KnoxConfigurationType> getConfigurationTypes() { return TYPES; }
    public ApplicationPolicy getApplicationPolicy() { return new ApplicationPolicy(context, scope); }
    public BasePasswordPolicy getBasePasswordPolicy() { return new BasePasswordPolicy(scope); }
    public PasswordPolicy getPasswordPolicy() { return new PasswordPolicy(scope); }
    public BrowserPolicy getBrowserPolicy() { return new BrowserPolicy(scope); }
    public DeviceAccountPolicy getDeviceAccountPolicy() { return new DeviceAccountPolicy(scope); }
    public FirewallPolicy getFirewallPolicy() { return new FirewallPolicy(scope); }
    public RestrictionPolicy getRestrictionPolicy() { return new RestrictionPolicy(scope); }
    public CertificatePolicy getCertificatePolicy() { return new CertificatePolicy(scope); }
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() { return new ContainerConfigurationPolicy(scope); }
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() { return new AdvancedRestrictionPolicy(scope); }
    public EnterpriseSSOPolicy getEnterpriseSSOPolicy(String servicePackage) { return new EnterpriseSSOPolicy(scope); }
    public RCPPolicy getRCPPolicy() { return new RCPPolicy(scope); }
    public SmartCardBrowserPolicy getSmartCardBrowserPolicy() { return new SmartCardBrowserPolicy(scope); }
    public SmartCardEmailPolicy getSmartCardEmailPolicy() { return new SmartCardEmailPolicy(scope); }
}
