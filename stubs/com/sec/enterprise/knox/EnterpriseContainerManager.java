// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseContainerManager.
// Plain stand-in: it keeps what is set and answers from it.
// Containers are kept by id with their status: 91 active, 95 locked.
package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.os.Bundle;
import java.util.Map;
import java.util.TreeMap;

public class EnterpriseContainerManager {
    private static final Map<Integer, Integer> CONTAINERS = new TreeMap<Integer, Integer>();
    private static int nextId = 100;
    private final int id;
    EnterpriseContainerManager(int id) { this.id = id; }
    static boolean exists(int id) { synchronized (CONTAINERS) { return CONTAINERS.containsKey(id); } }
    public static EnterpriseContainerObject[] getOwnContainers() { synchronized (CONTAINERS) { EnterpriseContainerObject[] r = new EnterpriseContainerObject[CONTAINERS.size()]; int i = 0; for (int id : CONTAINERS.keySet()) r[i++] = new EnterpriseContainerObject(id); return r; } }
    public static boolean createContainer(final EnterpriseContainerCallback cb) { final int id; synchronized (CONTAINERS) { id = nextId++; CONTAINERS.put(id, 91); } new Thread() { public void run() { Bundle b = new Bundle(); b.putInt("containerid", id); cb.updateStatus(1001, b); } }.start(); return true; }
    public static boolean removeContainer(final int id, final EnterpriseContainerCallback cb) { final boolean done; synchronized (CONTAINERS) { done = CONTAINERS.remove(id) != null; } new Thread() { public void run() { cb.updateStatus(done ? 1002 : 1003, new Bundle()); } }.start(); return done; }
    public int getStatus() { synchronized (CONTAINERS) { Integer s = CONTAINERS.get(id); return s == null ? 90 : s; } }
    public boolean lock() { synchronized (CONTAINERS) { return CONTAINERS.containsKey(id) && CONTAINERS.put(id, 95) != null; } }
    public boolean unlock() { synchronized (CONTAINERS) { return CONTAINERS.containsKey(id) && CONTAINERS.put(id, 91) != null; } }
    public ContainerPasswordPolicy getPasswordPolicy() { return new ContainerPasswordPolicy("container" + id); }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return new ExchangeAccountPolicy("container" + id); }
    public ContainerVpnPolicy getContainerVpnPolicy() { return new ContainerVpnPolicy("container" + id); }
    public ContainerApplicationPolicy getContainerApplicationPolicy() { return new ContainerApplicationPolicy("container" + id); }
    public BrowserPolicy getBrowserPolicy() { return new BrowserPolicy("container" + id); }
}
