// Stand-in for the Samsung enterprise SDK (device firmware): LocationPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class LocationPolicy extends PolicyState {
    public LocationPolicy() { super("device"); }
    public List<String> getAllLocationProviders() { List<String> l = new ArrayList<String>(); l.add("gps"); l.add("network"); l.add("passive"); return l; }
    public boolean setLocationProviderState(String provider, Boolean enable) { return getAllLocationProviders().contains(provider) && set("locationProvider." + provider, enable); }
}
