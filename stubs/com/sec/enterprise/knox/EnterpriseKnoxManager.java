// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseKnoxManager.
// Plain stand-in: it keeps what is set and answers from it.
// The device answers getSystemService("knox_enterprise_policy") with it.
package com.sec.enterprise.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.Context;
import com.sec.enterprise.knox.auditlog.AuditLog;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.keystore.TimaKeystore;

public class EnterpriseKnoxManager {
    public enum EnterpriseKnoxSdkVersion { KNOX_ENTERPRISE_SDK_VERSION_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_0_1, KNOX_ENTERPRISE_SDK_VERSION_1_0_2, KNOX_ENTERPRISE_SDK_VERSION_1_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_2_0, KNOX_ENTERPRISE_SDK_VERSION_2_0, KNOX_ENTERPRISE_SDK_VERSION_2_1, KNOX_ENTERPRISE_SDK_VERSION_2_2, KNOX_ENTERPRISE_SDK_VERSION_2_3, KNOX_ENTERPRISE_SDK_VERSION_2_4 }
    private static EnterpriseKnoxManager instance = new EnterpriseKnoxManager(EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_4);
    private final EnterpriseKnoxSdkVersion version;
    public EnterpriseKnoxManager(EnterpriseKnoxSdkVersion version) { this.version = version; instance = this; }
    public static EnterpriseKnoxManager getInstance() { return instance; }
    public EnterpriseKnoxSdkVersion getVersion() { return version; }
    public EnterpriseContainerManager getEnterpriseContainerManager(int id) { return EnterpriseContainerManager.exists(id) ? new EnterpriseContainerManager(id) : null; }
    public KnoxContainerManager getKnoxContainerManager(Context context, int id) { return KnoxContainerManager.getContainers().contains(id) ? new KnoxContainerManager(context, id) : null; }
    public KnoxContainerManager getKnoxContainerManager(Context context, Integer id) { return getKnoxContainerManager(context, id.intValue()); }
    public EnterpriseISLPolicy getEnterpriseISLPolicy() { return new EnterpriseISLPolicy(); }
    public EnterprisePremiumVpnPolicy getEnterpriseVpnPolicy() { return new EnterprisePremiumVpnPolicy(); }
    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) { return new GenericVpnPolicy(vendorPackage, containerId); }
    public TimaKeystore getTimaKeystorePolicy(Context context) { return new TimaKeystore(); }
    public AuditLog getEnterpriseAuditLogPolicy(Context context) { return new AuditLog(); }
}
