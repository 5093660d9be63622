// Stand-in for the Samsung enterprise SDK (device firmware): DeviceInventory.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class DeviceInventory {
    public String getSerialNumber() { return android.os.Build.SERIAL; }
    public long getTotalCapacityExternal() { return 0; }
    public boolean isDeviceRooted() { return false; }
}
