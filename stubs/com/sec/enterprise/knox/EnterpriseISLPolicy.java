// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseISLPolicy.
// Plain stand-in: it keeps what is set and answers from it.
// No integrity service agent (ISA) is installed on the stand-in device: the list is empty and binding fails.
package com.sec.enterprise.knox;

import java.util.List;
import android.app.enterprise.PolicyState;

public class EnterpriseISLPolicy extends PolicyState {
    public EnterpriseISLPolicy() { super("device"); }
    public List<String> getISAList() { return list("isaList"); }
    public boolean requestBindISA(String isa) { return getISAList().contains(isa) && set("boundIsa", isa); }
    public boolean isISAReady() { return get("boundIsa", null) != null; }
    public boolean putPackageToBaseline(String packageName) { return isISAReady() && addAll("baseline", java.util.Collections.singletonList(packageName)); }
    public boolean startRuntimeWatch() { return isISAReady() && set("runtimeWatch", true); }
    public boolean setIntegrityResultSubscriber(IntegrityResultSubscriber subscriber) { return isISAReady(); }
}
