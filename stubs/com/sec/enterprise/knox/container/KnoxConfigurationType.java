// Stand-in for the Samsung Knox SDK (device firmware): KnoxConfigurationType.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.container;

import android.app.enterprise.PolicyState;

public class KnoxConfigurationType extends PolicyState {
    public KnoxConfigurationType(String name) { super("configuration." + name); }
    public void setAllowExportFiles(Boolean allow) { set("allowExportFiles", allow); }
    public void setAllowImportFiles(Boolean allow) { set("allowImportFiles", allow); }
}
