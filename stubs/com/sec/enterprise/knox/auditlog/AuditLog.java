// Stand-in for the Samsung Knox SDK (device firmware): AuditLog.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.auditlog;

import android.app.enterprise.PolicyState;

public class AuditLog extends PolicyState {
    public AuditLog() { super("device"); }
    public boolean enableAuditLog() { return set("enabled", true); }
    public boolean disableAuditLog() { return set("enabled", false); }
}
