package com.pelvaro.vpn.config;

import android.util.Pair;

import com.pelvaro.vpn.commands.Command;

import java.net.InetAddress;
import java.util.List;

/**
 * VPN_FLAG_* and VPN_CLEANUP_* reuse some bit values (both have 0x40000000), so a constant only
 * has meaning when tested against its own flag word.
 */
public abstract class VPNConfiguration extends Command {

    // client areas to clean up
    public static final int  VPN_CLEANUP_PROMPT       = 0x00000001;
    public static final int  VPN_CLEANUP_COOKIE       = 0x00000002;
    public static final int  VPN_CLEANUP_ADDRESSBAR   = 0x00000004;
    public static final int  VPN_CLEANUP_PLUGIN       = 0x00000008;
    public static final int  VPN_CLEANUP_FSWIN        = 0x00000010;
    public static final int  VPN_CLEANUP_APPWIN       = 0x00000020;
    public static final int  VPN_CLEANUP_APPDATA      = 0x00000040; // saved passwords
    public static final int  VPN_CLEANUP_SSLCLIENTCA  = 0x00000080;
    public static final int  VPN_CLEANUP_AUTOCOMP     = 0x00000100; // auto complete entries
    public static final int  VPN_CLEANUP_CACHE        = 0x00000200;
    public static final int  VPN_CLEANUP_BASIC        = 0x10000000;
    public static final int  VPN_CLEANUP_CUSTOMIZE    = 0x20000000;
    public static final int  VPN_CLEANUP_COMPLETE     = 0x40000000;
    /**
     * Sets bits 1 through 27: every area bit except PROMPT (bit 0), and none of the BASIC,
     * CUSTOMIZE or COMPLETE bits above.
     */
    public static final int  VPN_CLEANUP_ALL          = 0x0ffffffe;

    public static final int  VPN_CLEANUP_NONE         = 0x00000000;

    public static final int  VPN_FLAG_DNS_SPLIT_LOCAL =  1;
    public static final int  VPN_FLAG_DNS_SPLIT_REMOTE=  2;
    /**
     * Equals 3, so a value with both bits set passes both the LOCAL and the REMOTE test.
     */
    public static final int  VPN_FLAG_DNS_SPLIT_BOTH  =  VPN_FLAG_DNS_SPLIT_LOCAL |
                                                        VPN_FLAG_DNS_SPLIT_REMOTE;

    // Traffic types
    public static final int  VPN_FLAG_ST_ON           = 0x00010000; // split tunneling on
    public static final int  VPN_FLAG_ST_OFF          = 0x00020000; // split tunneling off
    public static final int  VPN_FLAG_ST_OFF_SPOOFIP  = 0x00008000; // split tunneling off
    public static final int  VPN_FLAG_ST_PRECEDENCE_LOCAL = 0x40000000; // local endpoint analysis take precedence over VPN gateway

    // Extra flags
    public static final int VPN_FLAG_ST_RFC1918      = 0x20000000; // lan access when ST=ON
    public static final int VPN_FLAG_ST_OFF_NOKILL   = 0x00080000; // don't kill old conns
    public static final int VPN_FLAG_ST_LANACCESS    = 0x10000000; // RFC1918 ipres for internal VPN subnet only

    public static final int VPN_FLAG_ST_REVERSE       = 0x00040000; // reverse split tunneling
    /**
     * Equals 0x00070000. OFF_SPOOFIP (0x00008000) and the extra flags fall outside it, so masking
     * leaves only the ON, OFF or REVERSE bits.
     */
    public static final int VPN_FLAG_SPLITTUNNELMASK  =
            VPNConfiguration.VPN_FLAG_ST_ON |
            VPNConfiguration.VPN_FLAG_ST_OFF |
            VPNConfiguration.VPN_FLAG_ST_REVERSE;

    public static final int VPN_FLAG_TRACE_OFF       = 0x00800000; // tracing is off
    public static final int VPN_FLAG_EVENTS          = 0x00400000; // events are supported

    // Compression flags
    public static final int VPN_FLAG_STATS           = 0x00200000;
    /**
     * Same bit as VPN_FLAG_STATS, so a set bit cannot tell the two apart.
     */
    public static final int VPN_FLAG_DEFLATE         = 0x00200000;
    public static final int VPN_FLAG_GZIP            = 0x00100000;

    // debug flags
    public static final int VPN_FLAG_NOHOMEPAGE      = 0x80000000; // no home page on first connect
    public static final int VPN_FLAG_DNSTRUNCATE_FIX = 0x00000080; // DNS truncation fix
    public static final int VPN_FLAG_DEBUG           = 0x00000002; // emit debug msgs
    /**
     * Covers bits 20 to 23, the same bits as GZIP, DEFLATE/STATS, EVENTS and TRACE_OFF, so masking
     * with it picks up those flags too.
     */
    public static final int VPN_FLAG_DEBUGMASK       = 0x00F00000; // SSL debug flags mask

    public static final int NAME_FLAG_HOSTNAME = 0;
    public static final int NAME_FLAG_APPNAME = 1;
    /**
     * Masking with 3 keeps the two low bits: 0 is hostname, 1 is app name, 3 is app name with port
     * spoof. No constant has the value 2.
     */
    public static final int NAME_FLAG_APPNAME_MASK = 3;
    public static final int NAME_FLAG_SPOOFAPPNAME = 3; // app name + enable port spoof

    public abstract int getForceTimeout();

    public abstract int getMinorVersion();

    public abstract int getMajorVersion();

    public abstract int getVpnFlag() ;

    public abstract InetAddress getClientIntranetIp();

    public abstract InetAddress getNSIP();

    public abstract List<Pair<Long, Long>> getRoutesPairList();

    public abstract List<String> getSuffixList();

    public abstract List<Integer> getHttpPortList();

    public abstract String getClientSecurityString() ;

    public abstract int getClientCleanUpFlag() ;


    public abstract int getForceTimeoutWarning();

    public abstract int getClientIdleTmeoutWarning();

    public abstract int getClientIdleTimeout();

    public abstract String getServerBuildVersion();


    // ST specific methods
    /** Determines whether split tunneling is on */
    public abstract boolean isSplitTunnelOn();
    /** Determines whether split tunneling is off */
    public abstract boolean isSplitTunnelOff();
    /** Determines whether split tunneling is in reverse mode */
    public abstract boolean isSplitTunnelReverse();
    /** Determines whether truncating DNS responses should be performed */
    public abstract boolean getTruncateFixFlag();
    /** Obtains inclusion list for split tunneling */
    public abstract String getIntranetDomains();
    /** Obtains exception list for forward proxy */
    public abstract String getForwardProxyExceptionList();
    /** Obtains a list of client applications for connection automation */
    public abstract String getClientAppNames();
    /** Obtains a list of intranet applications for connection automation */
    public abstract String getIntranetAppNames();
    /** if non-null, forward proxy string */
    public abstract String getForwardProxy();
    /** DNS Split Mode: local, remote, both */
    public abstract int getSplitDns();


    public abstract String getUserName();
    public abstract String getLoginScripts();
    public abstract String getLogoutScripts();

}
