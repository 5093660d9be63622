package com.pelvaro.vpn.config;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VPNConfigCommandV16
extends VPNConfiguration
implements IVPNConfiguration {
    private static final Logger LOGGER = Logger.getLogger(VPNConfigCommandV16.class.getName());
    private String appHomePage;
    private String clientAppNames;
    protected String clientSecurityString;
    private String forwardProxy;
    private String forwardProxyExceptionList;
    protected List<Integer> httpPortList = new ArrayList<>();
    private String intranetAppNames;
    private String intranetDomains;
    private boolean isGoodConfig;
    private String loginScripts;
    private String logoutScripts;
    private long mGatewayIPlong = 0L;
    private ArrayList<Pair<Long, Long>> pairList;
    List<String> routeList;
    private String serverBuildVersion;
    private String suffixList;
    private String userName;
    protected ByteBuffer vpnConfig;

    public VPNConfigCommandV16(byte[] configBytes, String gatewayAddress) {
        this.vpnConfig = ByteBuffer.wrap(configBytes);
        this.isGoodConfig = false;
        // a non-zero first byte means the server sent the config in little-endian order
        if (this.vpnConfig.get(0) != 0) {
            this.vpnConfig.order(ByteOrder.LITTLE_ENDIAN);
        }
        if (!TextUtils.isEmpty(gatewayAddress)) {
            this.mGatewayIPlong = RouteHelper.ipToLong(gatewayAddress);
        }
    }

    private String getClientCleanOptions() {
        StringBuilder stringBuilder = new StringBuilder();
        int cleanUpFlag = this.getClientCleanUpFlag();
        return stringBuilder.append("\n\t<CleanupOptions>")
                .append(new StringBuilder().append("\n\t\t<CleanupNone value=\"").append(cleanUpFlag == VPN_CLEANUP_NONE).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupAll value=\"").append((VPN_CLEANUP_ALL & cleanUpFlag) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupPrompt value=\"").append((cleanUpFlag & VPN_CLEANUP_PROMPT) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupAddressbar value=\"").append((cleanUpFlag & VPN_CLEANUP_ADDRESSBAR) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupAppData value=\"").append((cleanUpFlag & VPN_CLEANUP_APPDATA) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupAppWin value=\"").append((cleanUpFlag & VPN_CLEANUP_APPWIN) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupAutoComp value=\"").append((cleanUpFlag & VPN_CLEANUP_AUTOCOMP) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupCookie value=\"").append((cleanUpFlag & VPN_CLEANUP_COOKIE) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupCache value=\"").append((cleanUpFlag & VPN_CLEANUP_CACHE) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupSSLClientCA value=\"").append((cleanUpFlag & VPN_CLEANUP_SSLCLIENTCA) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupFSWin value=\"").append((cleanUpFlag & VPN_CLEANUP_FSWIN) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupPlugin value=\"").append((cleanUpFlag & VPN_CLEANUP_PLUGIN) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupBasic value=\"").append((VPN_CLEANUP_BASIC & cleanUpFlag) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupCustomize value=\"").append((VPN_CLEANUP_CUSTOMIZE & cleanUpFlag) != 0).append("\"/>").toString())
                .append(new StringBuilder().append("\n\t\t<CleanupComplete value=\"").append((cleanUpFlag & VPN_CLEANUP_COMPLETE) != 0).append("\"/>").toString())
                .append("\n\t</CleanupOptions>").toString();
    }

    public static IVPNConfiguration getConfig(byte[] configBytes, String gatewayAddress) {
        VPNConfigCommandV16 config = new VPNConfigCommandV16(configBytes, gatewayAddress);
        if (!config.initConfig()) {
            return null;
        }
        return config;
    }

    private String getDNSConfig() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n\t<DNS>");
        stringBuilder.append("\n\t\t<SplitDNS>" + this.getSplitDNSString(this.getSplitDns()) + "</SplitDNS>");
        stringBuilder.append("\n\t\t<TruncateFixFlag>" + this.getTruncateFixFlag() + "</TruncateFixFlag>");
        List<String> list = this.getSuffixList();
        stringBuilder.append("\n\t\t<DNSSuffixList>");
        if (list != null) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                stringBuilder.append("\n\t\t\t<DNSSuffix>" + iterator.next() + "</DNSSuffix>");
            }
        }
        return stringBuilder.append("\n\t\t</DNSSuffixList>").append("\n\t</DNS>").toString();
    }

    private String getGeneralConfig() {
        String opening = "\n\t" + "<General>";
        String withMajor = opening + "\n\t\t<MajorVersion>" + this.getMajorVersion() + "</MajorVersion>";
        String withMinor = withMajor + "\n\t\t<MinorVersion>" + this.getMinorVersion() + "</MinorVersion>";
        String withBuild = withMinor + "\n\t\t<ServerBuildVersion>" + this.getServerBuildVersion() + "</ServerBuildVersion>";
        String withNsip = withBuild + "\n\t\t<NSIP>" + this.getNSIP() + "</NSIP>";
        String withIntranetIp = withNsip + "\n\t\t<ClientIntranetIp>" + this.getClientIntranetIp() + "</ClientIntranetIp>";
        String withTraceLevel = withIntranetIp + "\n\t\t<TraceLevel>" + this.getTraceLevel() + "</TraceLevel>";
        return withTraceLevel + "\n\t" + "</General>";
    }

    private String getSplitDNSString(int splitDns) {
        String name;
        switch (splitDns) {
            default: {
                name = "Unknown";
                break;
            }
            case VPN_FLAG_DNS_SPLIT_LOCAL: {
                name = "Local";
                break;
            }
            case VPN_FLAG_DNS_SPLIT_REMOTE: {
                name = "Remote";
                break;
            }
            case VPN_FLAG_DNS_SPLIT_BOTH: {
                name = "Both";
            }
        }
        return name;
    }

    private String getSplitTunnelConfig() {
        StringBuilder stringBuilder = new StringBuilder().append("\n\t<SplitTunnel>").append("\n\t\t<State>" + this.getSplitTunnelState() + "</State>").append("\n\t\t<IntranetAppNames>" + this.getIntranetAppNames() + "</IntranetAppNames>").append("\n\t\t<Flags>");
        int vpnFlag = this.getVpnFlag();
        StringBuilder killBuilder = new StringBuilder();
        boolean killConnections = (VPN_FLAG_ST_OFF_NOKILL & vpnFlag) != 0;
        StringBuilder withSpoof = stringBuilder.append(killBuilder.append("\n\t\t\t<KillConnectionsWhenSplitTunnelOFF value=\"").append(killConnections).append("\"/>").toString()).append(new StringBuilder().append("\n\t\t\t<SpoofLocalIP value=\"").append((vpnFlag & VPN_FLAG_ST_OFF_SPOOFIP) != 0).append("\"/>").toString());
        StringBuilder lanBuilder = new StringBuilder();
        boolean enableLanAccess = (VPN_FLAG_ST_LANACCESS & vpnFlag) != 0;
        StringBuilder withRfc1918 = withSpoof.append(lanBuilder.append("\n\t\t\t<EnableLANAccess value=\"").append(enableLanAccess).append("\"/>").toString()).append(new StringBuilder().append("\n\t\t\t<AllowRFC1918 value=\"").append((VPN_FLAG_ST_RFC1918 & vpnFlag) != 0).append("\"/>").toString());
        StringBuilder precedenceBuilder = new StringBuilder();
        boolean precedenceLocal = (vpnFlag & VPN_FLAG_ST_PRECEDENCE_LOCAL) != 0;
        return withRfc1918.append(precedenceBuilder.append("\n\t\t\t<PrecedenceLocal value=\"").append(precedenceLocal).append("\"/>").toString()).append("\n\t\t</Flags>").append("\n\t</SplitTunnel>").toString();
    }

    private String getSplitTunnelState() {
        return this.isSplitTunnelOn() ? "On" : (this.isSplitTunnelOff() ? "Off" : (this.isSplitTunnelReverse() ? "Reverse" : "Unknown"));
    }

    private String getTimeoutConfig() {
        String opening = "\n\t" + "<Timeout>";
        String withIdle = opening + "\n\t\t<ClientIdleTimeout>" + this.getClientIdleTimeout() + "</ClientIdleTimeout>";
        String withIdleWarning = withIdle + "\n\t\t<ClientIdleTimeoutWarning>" + this.getClientIdleTmeoutWarning() + "</ClientIdleTimeoutWarning>";
        String withForce = withIdleWarning + "\n\t\t<ForceTimeout>" + this.getForceTimeout() + "</ForceTimeout>";
        String withForceWarning = withForce + "\n\t\t<ForceTimeoutWarning>" + this.getForceTimeoutWarning() + "</ForceTimeoutWarning>";
        return withForceWarning + "\n\t" + "</Timeout>";
    }

    private String getTraceLevel() {
        int vpnFlag = this.getVpnFlag();
        if ((VPN_FLAG_DEBUG & vpnFlag) != 0 || (VPN_FLAG_DEBUGMASK & vpnFlag) != 0) {
            if ((VPN_FLAG_DEBUG & vpnFlag) != 0) {
                return "Debug";
            }
            if ((VPN_FLAG_STATS & vpnFlag) != 0) {
                return "Stats";
            }
            if ((VPN_FLAG_EVENTS & vpnFlag) != 0) {
                return "Events";
            }
        }
        return "Disabled";
    }

    private boolean validateConfig() {
        boolean valid = true;
        if (this.isSplitTunnelOn()) {
            valid = this.getRoutesList().size() != 0;
            if (!valid) {
                LOGGER.severe("Split tunnel is On and no intranet app configured.");
            }
        }
        if (this.getSplitDns() != VPN_FLAG_DNS_SPLIT_LOCAL && this.getSuffixList() == null) {
            LOGGER.severe("Split DNS is either Remote/Both and no DNS suffix configured");
            valid = false;
        }
        return valid;
    }

    @Override
    protected Command _Copy() {
        return null;
    }

    public void addRoute(List<String> list) {
        this.routeList.addAll(list);
    }

    public String getAppHomePage() {
        return this.appHomePage;
    }

    @Override
    public String getClientAppNames() {
        return this.clientAppNames;
    }

    @Override
    public int getClientCleanUpFlag() {
        return this.vpnConfig.getInt(8);
    }

    @Override
    public int getClientIdleTimeout() {
        return this.vpnConfig.getShort(20);
    }

    @Override
    public int getClientIdleTmeoutWarning() {
        return this.vpnConfig.get(22);
    }

    @Override
    public InetAddress getClientIntranetIp() {
        byte[] addressBytes = new byte[4];
        addressBytes[0] = this.vpnConfig.get(16);
        addressBytes[1] = this.vpnConfig.get(17);
        addressBytes[2] = this.vpnConfig.get(18);
        addressBytes[3] = this.vpnConfig.get(19);
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(addressBytes);
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    public int getClientIntranetIpInt() {
        return this.vpnConfig.getInt(16);
    }

    @Override
    public String getClientSecurityString() {
        return this.clientSecurityString;
    }

    public Level getDebugLogLevel() {
        int vpnFlag = this.getVpnFlag();
        if ((VPN_FLAG_DEBUG & vpnFlag) != 0 || (VPN_FLAG_DEBUGMASK & vpnFlag) != 0) {
            if ((VPN_FLAG_DEBUG & vpnFlag) != 0) {
                return Level.INFO;
            }
            if ((VPN_FLAG_STATS & vpnFlag) != 0) {
                return Level.SEVERE;
            }
            if ((VPN_FLAG_EVENTS & vpnFlag) != 0) {
                return Level.WARNING;
            }
        }
        return Level.OFF;
    }

    @Override
    public int getForceTimeout() {
        return this.vpnConfig.get(32);
    }

    @Override
    public int getForceTimeoutWarning() {
        return this.vpnConfig.get(33);
    }

    @Override
    public String getForwardProxy() {
        return this.forwardProxy;
    }

    @Override
    public String getForwardProxyExceptionList() {
        return this.forwardProxyExceptionList;
    }

    @Override
    public List<Integer> getHttpPortList() {
        return this.httpPortList;
    }

    @Override
    public String getIntranetAppNames() {
        return this.intranetAppNames;
    }

    public int getIntranetAppsListLen() {
        return this.vpnConfig.getShort(30);
    }

    public int getIntranetDomainListLen() {
        return this.vpnConfig.getShort(26);
    }

    @Override
    public String getIntranetDomains() {
        return this.intranetDomains;
    }

    public String getIntranetOptions() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n\t<IntranetOptions>");
        stringBuilder.append("\n\t\t<IntranetDomains>" + this.getIntranetDomains() + "</IntranetDomains>");
        List<Pair<Long, Long>> list = this.getRoutesPairList();
        stringBuilder.append("\n\t\t<IntranetRoutes>");
        if (list != null) {
            for (Pair<Long, Long> pair : list) {
                stringBuilder.append("\n\t\t\t<Route>" + RouteHelper.longToIP(pair.first) + "-" + RouteHelper.longToIP(pair.second) + "</Route>");
            }
        }
        return stringBuilder.append("\n\t\t</IntranetRoutes>").append("\n\t</IntranetOptions>").toString();
    }

    @Override
    public String getLoginScripts() {
        return this.loginScripts;
    }

    @Override
    public String getLogoutScripts() {
        return this.logoutScripts;
    }

    @Override
    public int getMajorVersion() {
        return this.vpnConfig.getShort(0);
    }

    @Override
    public int getMinorVersion() {
        return this.vpnConfig.getShort(2);
    }

    @Override
    public InetAddress getNSIP() {
        byte[] addressBytes = new byte[4];
        addressBytes[0] = this.vpnConfig.get(12);
        addressBytes[1] = this.vpnConfig.get(13);
        addressBytes[2] = this.vpnConfig.get(14);
        addressBytes[3] = this.vpnConfig.get(15);
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(addressBytes);
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    public int getNSIPint() {
        return this.vpnConfig.getInt(12);
    }

    public int getRouteEntryListLen() {
        return this.vpnConfig.getShort(24);
    }

    public List<String> getRoutesList() {
        return this.routeList;
    }

    @Override
    public ArrayList<Pair<Long, Long>> getRoutesPairList() {
        return this.pairList;
    }

    @Override
    public String getServerBuildVersion() {
        return this.serverBuildVersion;
    }

    @Override
    public int getSplitDns() {
        return this.vpnConfig.get(23);
    }

    @Override
    public List<String> getSuffixList() {
        return !TextUtils.isEmpty(this.suffixList) ? Arrays.asList(this.suffixList.split(";")) : null;
    }

    public int getSuffixListListLen() {
        return this.vpnConfig.getShort(28);
    }

    @Override
    public boolean getTruncateFixFlag() {
        return (VPN_FLAG_DNSTRUNCATE_FIX & this.getVpnFlag()) == 0;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public int getVpnFlag() {
        return this.vpnConfig.getInt(4);
    }

    public boolean initConfig() {
        boolean result = false;
        try {
            int index;
            // the HTTP port list starts at offset 39 and ends with a zero entry
            int portOffset = 39;
            short port = this.vpnConfig.getShort(portOffset);
            while (port != 0) {
                this.httpPortList.add(Integer.valueOf(port));
                portOffset += 2;
                port = this.vpnConfig.getShort(portOffset);
            }
            int stringsStart = portOffset + 2;
            this.vpnConfig.position(stringsStart);
            byte[] headerBytes = new byte[this.vpnConfig.capacity() - stringsStart];
            this.vpnConfig.get(headerBytes, 0, -stringsStart + this.vpnConfig.capacity());
            String[] headerStrings = new String(headerBytes, "US-ASCII").split("\u0000", 8);
            if (headerStrings.length < 7) {
                return result;
            }
            this.clientSecurityString = headerStrings[0];
            int afterSecurity = stringsStart + (1 + this.clientSecurityString.length());
            this.forwardProxy = headerStrings[1];
            int afterProxy = afterSecurity + (1 + this.forwardProxy.length());
            this.forwardProxyExceptionList = headerStrings[2];
            int afterExceptions = afterProxy + (1 + this.forwardProxyExceptionList.length());
            this.serverBuildVersion = headerStrings[3];
            int afterBuild = afterExceptions + (1 + this.serverBuildVersion.length());
            this.userName = headerStrings[4];
            int afterUser = afterBuild + (1 + this.userName.length());
            this.loginScripts = headerStrings[5];
            int afterLogin = afterUser + (1 + this.loginScripts.length());
            this.logoutScripts = headerStrings[6];
            int offset = afterLogin + (1 + this.logoutScripts.length());
            int routeCount = this.getRouteEntryListLen();
            this.routeList = new ArrayList<>();
            this.pairList = new ArrayList<>();
            this.vpnConfig.position(offset);
            // each route entry is 20 bytes with the range start and end at +4 and +8
            while (routeCount != 0) {
                int startInt = this.vpnConfig.getInt(offset + 4);
                int endInt = this.vpnConfig.getInt(offset + 8);
                long start = RouteHelper.intTolong(startInt);
                long end = RouteHelper.intTolong(endInt);
                this.pairList.add(new Pair<Long, Long>(start, end));
                if (this.mGatewayIPlong == 0L || start > this.mGatewayIPlong || this.mGatewayIPlong > end) {
                    this.routeList.addAll(RouteHelper.ipRangeToCIDRList(start, end));
                } else {
                    // leave the gateway address itself out of the tunnelled routes
                    this.routeList.addAll(RouteHelper.ipRangeToCIDRList(start, -1L + this.mGatewayIPlong));
                    this.routeList.addAll(RouteHelper.ipRangeToCIDRList(1L + this.mGatewayIPlong, end));
                }
                offset += 20;
                --routeCount;
            }
            this.vpnConfig.position(offset);
            byte[] tailBytes = new byte[this.vpnConfig.capacity() - offset];
            this.vpnConfig.get(tailBytes, 0, -offset + this.vpnConfig.capacity());
            String[] tailStrings = new String(tailBytes, "US-ASCII").split("\u0000", -1);
            int domainCount = this.getIntranetDomainListLen();
            this.intranetDomains = "";
            for (index = 0; domainCount != 0; ++index) {
                offset += tailStrings[index].length() + 1;
                this.intranetDomains = this.intranetDomains + tailStrings[index] + ";";
                --domainCount;
            }
            this.suffixList = "";
            int suffixCount = this.getSuffixListListLen();
            while (suffixCount != 0) {
                offset += tailStrings[index].length() + 1;
                this.suffixList = this.suffixList + tailStrings[index] + ";";
                ++index;
                --suffixCount;
            }
            this.isGoodConfig = true;
            this.appHomePage = "";
            if (index < tailStrings.length) {
                offset += tailStrings[index].length() + 1;
                appHomePage = tailStrings[index++];
            }
            this.intranetAppNames = "";
            int appCount = this.getIntranetAppsListLen();
            while (appCount != 0) {
                if ((NAME_FLAG_APPNAME_MASK & this.vpnConfig.get(offset)) != 0) {
                    offset += tailStrings[index].length() + 1;
                    this.intranetAppNames = this.intranetAppNames + tailStrings[index++].substring(1) + ";";
                } else {
                    offset += tailStrings[index++].length() + 1;
                }
                --appCount;
            }
            this.clientAppNames = "";
            this.isGoodConfig = this.validateConfig();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            LOGGER.severe("Alien config, ArrayIndexOutOfBoundsException");
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.severe("Alien config, UnsupportedEncodingException");
        }
        catch (Exception e) {
            LOGGER.severe("Alien config, UnsupportedEncodingException");
            e.printStackTrace();
        }
        result = this.isGoodConfig;
        return result;
    }

    public boolean isGoodConfig() {
        return this.isGoodConfig;
    }

    public boolean isInternalURL(String url) {
        boolean internal = false;
        if (!TextUtils.isEmpty(url)) {
            if (this.isSplitTunnelOff()) {
                return true;
            }
            if (RouteHelper.isIPAddress(url)) {
                Long address = RouteHelper.ipToLong(url);
                for (Pair<Long, Long> pair : this.pairList) {
                    if (pair.first <= address && address <= pair.second) {
                        return true;
                    }
                }
            } else {
                List<String> suffixes = this.getSuffixList();
                if (suffixes == null) {
                    return false;
                }
                Iterator<String> iterator = suffixes.iterator();
                do {
                    if (iterator.hasNext()) continue;
                    return false;
                } while (!url.endsWith(iterator.next()));
                return true;
            }
            return internal;
        }
        return internal;
    }

    @Override
    public boolean isSplitTunnelOff() {
        return (VPN_FLAG_ST_OFF & this.getVpnFlag()) != 0;
    }

    @Override
    public boolean isSplitTunnelOn() {
        return (VPN_FLAG_ST_ON & this.getVpnFlag()) != 0;
    }

    @Override
    public boolean isSplitTunnelReverse() {
        return (VPN_FLAG_ST_REVERSE & this.getVpnFlag()) != 0;
    }

    @Override
    public String toString() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration>" + this.getGeneralConfig() + this.getTimeoutConfig() + this.getClientCleanOptions() + this.getDNSConfig() + this.getSplitTunnelConfig() + this.getIntranetOptions() + "\n</Configuration>";
    }
}
