// Stand-in for the Samsung enterprise and Knox SDKs (device firmware): the policy store that the
// device keeps behind its policy classes. Every value set through a stand-in policy is kept here,
// per scope (the device, or one container), and read back by the stand-in's getters.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PolicyState {
    private static final Map<String, Object> VALUES = new TreeMap<String, Object>();

    protected final String scope;

    protected PolicyState(String scope) {
        this.scope = scope;
    }

    private String key(String name) {
        return scope + "/" + getClass().getSimpleName() + "." + name;
    }

    protected boolean set(String name, Object... values) {
        synchronized (VALUES) {
            VALUES.put(key(name), values.length == 1 ? values[0] : Arrays.asList(values));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    protected <T> T get(String name, T dflt) {
        synchronized (VALUES) {
            Object v = VALUES.get(key(name));
            return v == null ? dflt : (T) v;
        }
    }

    /** The list kept under name (an empty one, not kept, when there is none). */
    @SuppressWarnings("unchecked")
    protected List<String> list(String name) {
        synchronized (VALUES) {
            List<String> l = (List<String>) VALUES.get(key(name));
            return l == null ? new ArrayList<String>() : l;
        }
    }

    protected boolean addAll(String name, Collection<String> values) {
        synchronized (VALUES) {
            List<String> l = list(name);
            VALUES.put(key(name), l);
            for (String v : values)
                if (!l.contains(v)) l.add(v);
        }
        return true;
    }

    protected boolean removeAll(String name, Collection<String> values) {
        synchronized (VALUES) {
            return list(name).removeAll(values);
        }
    }

    protected boolean clear(String name) {
        synchronized (VALUES) {
            VALUES.remove(key(name));
        }
        return true;
    }

    /** What the device holds now, keyed "scope/Policy.setting". */
    public static Map<String, Object> snapshot() {
        synchronized (VALUES) {
            return Collections.unmodifiableMap(new TreeMap<String, Object>(VALUES));
        }
    }

    /** A device reset: forgets every policy. */
    public static void wipe() {
        synchronized (VALUES) {
            VALUES.clear();
        }
    }
}
