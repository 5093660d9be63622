// Stand-in for the Samsung enterprise SDK (device firmware): BluetoothPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.ArrayList;

public class BluetoothPolicy extends PolicyState {
    public BluetoothPolicy(String scope) { super(scope); }
    public boolean addBluetoothDevicesToBlackList(ArrayList<String> devices) { return addAll("deviceBlackList", devices); }
    public boolean addBluetoothDevicesToWhiteList(ArrayList<String> devices) { return addAll("deviceWhiteList", devices); }
    public boolean addBluetoothUUIDsToBlackList(ArrayList<String> uuids) { return addAll("uuidBlackList", uuids); }
    public boolean addBluetoothUUIDsToWhiteList(ArrayList<String> uuids) { return addAll("uuidWhiteList", uuids); }
    public boolean clearBluetoothDevicesFromBlackList() { return clear("deviceBlackList"); }
    public boolean clearBluetoothDevicesFromWhiteList() { return clear("deviceWhiteList"); }
    public boolean clearBluetoothDevicesFromList() { return clear("deviceBlackList") && clear("deviceWhiteList"); }
    public boolean clearBluetoothUUIDsFromBlackList() { return clear("uuidBlackList"); }
    public boolean clearBluetoothUUIDsFromWhiteList() { return clear("uuidWhiteList"); }
    public boolean clearBluetoothUUIDsFromList() { return clear("uuidBlackList") && clear("uuidWhiteList"); }
    public boolean removeBluetoothDevicesFromBlackList(ArrayList<String> devices) { return removeAll("deviceBlackList", devices); }
    public boolean removeBluetoothDevicesFromWhiteList(ArrayList<String> devices) { return removeAll("deviceWhiteList", devices); }
    public boolean removeBluetoothUUIDsFromBlackList(ArrayList<String> uuids) { return removeAll("uuidBlackList", uuids); }
    public boolean removeBluetoothUUIDsFromWhiteList(ArrayList<String> uuids) { return removeAll("uuidWhiteList", uuids); }
}
