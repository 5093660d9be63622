// Stand-in for the Samsung enterprise SDK (device firmware): ApnSettings.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class ApnSettings {
    public long id = -1;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String user;
    public String password;
    public String server;
    public String proxy;
    public int port;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String type;
    public int authType;
}
