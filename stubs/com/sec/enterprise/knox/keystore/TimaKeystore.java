// Stand-in for the Samsung Knox SDK (device firmware): TimaKeystore.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.keystore;

import android.app.enterprise.PolicyState;

public class TimaKeystore extends PolicyState {
    public TimaKeystore() { super("device"); }
    public boolean enableTimaKeystore(Boolean enable) { return set("enableTimaKeystore", enable); }
}
