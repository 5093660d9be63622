// Stand-in for the Samsung enterprise SDK (device firmware): ApnSettingsPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingsPolicy {
    private static final List<ApnSettings> APNS = new ArrayList<ApnSettings>();
    private static long nextId = 1;
    public long createApnSettings(ApnSettings apn) { synchronized (APNS) { apn.id = nextId++; APNS.add(apn); return apn.id; } }
    public List<ApnSettings> getApnList() { synchronized (APNS) { return new ArrayList<ApnSettings>(APNS); } }
    public ApnSettings getApnSettings(long id) { synchronized (APNS) { for (ApnSettings a : APNS) if (a.id == id) return a; return null; } }
    public boolean updateApnSettings(ApnSettings apn) { synchronized (APNS) { for (int i = 0; i < APNS.size(); i++) if (APNS.get(i).id == apn.id) { APNS.set(i, apn); return true; } return false; } }
}
