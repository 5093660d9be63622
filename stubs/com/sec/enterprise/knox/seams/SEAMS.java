// Stand-in for the Samsung Knox SDK (device firmware): SEAMS.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.seams;

import android.content.Context;
import android.app.enterprise.PolicyState;

public class SEAMS extends PolicyState {
    private SEAMS() { super("seams"); }
    public static SEAMS getInstance(Context context) { return new SEAMS(); }
    public int createSEContainer() { return set("container", 1) ? 0 : -1; }
    public int[] getSEContainerIDs() { Integer id = get("container", null); return id == null ? new int[0] : new int[] { id }; }
    public int addAppToContainer(String packageName, String[] signatures, int containerId, int appType) { if (get("container", -1) != containerId) return -1; return addAll("apps", java.util.Collections.singletonList(packageName)) ? 0 : -1; }
    public int removeAppFromContainer(String packageName, String[] signatures) { return removeAll("apps", java.util.Collections.singletonList(packageName)) ? 0 : -1; }
}
