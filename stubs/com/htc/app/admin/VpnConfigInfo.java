// Stand-in for the HTC device-management SDK (device firmware): VpnConfigInfo, a VPN profile as
// the HTC device-policy manager takes and returns it (in the VPN_INFO extra of its results).
// Plain stand-in: it keeps what is set and answers from it.
package com.htc.app.admin;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnConfigInfo implements Parcelable {
    private String configId, vpnName, serverAddress, username, password;
    private int vpnType;
    private boolean pppEncryption;

    public VpnConfigInfo() {
    }

    public String getConfigId() { return configId; }
    public void setConfigId(String configId) { this.configId = configId; }
    public int getVpnType() { return vpnType; }
    public void setVpnType(int vpnType) { this.vpnType = vpnType; }
    public String getVpnName() { return vpnName; }
    public String getServerAddress() { return serverAddress; }
    public boolean getPPPencryption() { return pppEncryption; }
    public void setPPTP_VPN(String vpnName, String serverAddress, boolean pppEncryption) {
        this.vpnName = vpnName;
        this.serverAddress = serverAddress;
        this.pppEncryption = pppEncryption;
    }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(configId);
        out.writeInt(vpnType);
        out.writeString(vpnName);
        out.writeString(serverAddress);
        out.writeInt(pppEncryption ? 1 : 0);
        out.writeString(username);
        out.writeString(password);
    }

    public static final Parcelable.Creator<VpnConfigInfo> CREATOR = new Parcelable.Creator<VpnConfigInfo>() {
        public VpnConfigInfo createFromParcel(Parcel in) {
            VpnConfigInfo v = new VpnConfigInfo();
            v.configId = in.readString();
            v.vpnType = in.readInt();
            v.vpnName = in.readString();
            v.serverAddress = in.readString();
            v.pppEncryption = in.readInt() != 0;
            v.username = in.readString();
            v.password = in.readString();
            return v;
        }
        public VpnConfigInfo[] newArray(int size) { return new VpnConfigInfo[size]; }
    };
}
