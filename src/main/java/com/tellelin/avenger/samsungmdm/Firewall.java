/*
 * Applies firewall policy through the Samsung enterprise FirewallPolicy, taken either from the
 * device-wide enterprise_policy system service or from the Knox container identified by
 * Container.getId. The container flag chooses between the two. The proxy, reroute, allow and deny
 * setters share one pattern: a null or empty input clears or disables that setting, otherwise the
 * input is logged and applied, and a false result from the policy becomes an Exception. The
 * reroute, allow and deny setters then switch the iptables firewall on. selectiveWipe clears the
 * device-level rules and turns both options off, while test and logRules apply a sample rule set
 * and write the current state to the log.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

public class Firewall {

    static final Logger logger = Logger.getLogger("samsungmdm.Firewall");

    /**
     * Enables the iptables proxy for a rule of the form host:port. A null or empty rule only turns
     * the proxy option off and does not clean the stored proxy rules.
     */
    public static void setProxyRule(Context context, String rule, boolean container) throws Exception {
        if (container) {
            // The Knox 2.0 check comes before the container lookup, so an older Knox version
            // throws before any policy is touched.
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            // The policy here comes from the container manager for Container.getId(context), not
            // from the device manager used in the else branch.
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();
            if (rule == null || rule.length() == 0) {
                firewallPolicy.setIptablesProxyOption(false);
            } else {
                logger.d("proxy " + rule);
                String[] elements = rule.split(":");
                if (elements.length != 2)
                    throw new Exception("Invalid proxy: "+rule);
                // The proxy option is turned on only after the rules are accepted, so a rejected
                // rule leaves the option as it was.
                if (!firewallPolicy.setIptablesProxyRules(elements[0], elements[1]))
                    throw new Exception("Could not set proxy rule");
                firewallPolicy.setIptablesProxyOption(true);
            }
        } else {
            // Device-wide path: the policy comes from the enterprise_policy system service, and no
            // Knox version check is made.
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy fp = edm.getFirewallPolicy();
            if (rule == null || rule.length() == 0) {
                fp.setIptablesProxyOption(false);
            } else {
                logger.d("proxy " + rule);
                // Same host:port split and count check as the container branch.
                String[] elements = rule.split(":");
                if (elements.length != 2)
                    throw new Exception("Invalid proxy: "+rule);
                if (!fp.setIptablesProxyRules(elements[0], elements[1]))
                    throw new Exception("Could not set proxy rule");
                fp.setIptablesProxyOption(true);
            }
        }
    }

    /**
     * Replaces the device URL filter list, with no container variant. The list is passed on
     * unchanged, so null or empty input is not handled here, and an SDK older than 5 throws before
     * the service is looked up.
     */
    public static void setUrlRules(Context context, List<String> url) throws Exception {
        if (Version.getSdkVersionInt(context) < Version.ENTERPRISE_SDK_VERSION_5)
            throw new Exception("mdm API < 5.0");

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        FirewallPolicy fp = edm.getFirewallPolicy();
        fp.setURLFilterList(url);
    }

    /**
     * Replaces the reroute rules, or cleans them when the list is null or empty, then enables the
     * iptables firewall. A false result throws before the enable step, so the firewall is switched
     * on only after the rules are accepted.
     */
    public static void setRerouteRules(Context context, List<String> list, boolean container) throws Exception {
        if (container) {
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!firewallPolicy.cleanIptablesRerouteRules())
                    throw new Exception("Could not set empty reroute rules");
            } else {
                // Each rule is logged before the whole list is applied in one call, so the log
                // shows the attempted rules even when that call fails.
                for (String r: list)
                    logger.d("reroute " + r);

                if (!firewallPolicy.setIptablesRerouteRules(list))
                    throw new Exception("Could not set reroute rules");
            }
            // This runs after both the clean and the replace case, so an empty list still leaves
            // the firewall enabled.
            firewallPolicy.setIptablesOption(true);
        } else {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy fp = edm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!fp.cleanIptablesRerouteRules())
                    throw new Exception("Could not set empty reroute rules");
            } else {
                for (String r: list)
                    logger.d("reroute " + r);

                if (!fp.setIptablesRerouteRules(list))
                    throw new Exception("Could not set reroute rules");
            }
            fp.setIptablesOption(true);
        }
    }

    /**
     * Allow-rule counterpart of setRerouteRules, with the same clean-or-set-then-enable sequence
     * and the same Knox 2.0 requirement for the container.
     */
    public static void setAllowRules(Context context, List<String> list, boolean container) throws Exception {
        if (container) {
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!firewallPolicy.cleanIptablesAllowRules())
                    throw new Exception("Could not set empty allow rules");
            } else {
                for (String r: list)
                    logger.d("allow " + r);
                if (!firewallPolicy.setIptablesAllowRules(list))
                    throw new Exception("Could not set allow rules");
            }
            firewallPolicy.setIptablesOption(true);
        } else {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy fp = edm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!fp.cleanIptablesAllowRules())
                    throw new Exception("Could not set empty allow rules");
            } else {
                for (String r: list)
                    logger.d("allow " + r);
                if (!fp.setIptablesAllowRules(list))
                    throw new Exception("Could not set allow rules");
            }
            fp.setIptablesOption(true);
        }
    }

    /**
     * Deny-rule counterpart of setRerouteRules. test calls it after setAllowRules with a catch-all
     * deny entry.
     */
    public static void setDenyRules(Context context, List<String> list, boolean container) throws Exception {
        if (container) {
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                throw new Exception("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!firewallPolicy.cleanIptablesDenyRules())
                    throw new Exception("Could not set empty deny rules");
            } else {
                for (String r: list)
                    logger.d("deny " + r);
                if (!firewallPolicy.setIptablesDenyRules(list))
                    throw new Exception("Could not set deny rules");
            }
            firewallPolicy.setIptablesOption(true);
        } else {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy fp = edm.getFirewallPolicy();
            if (list == null || list.isEmpty()) {
                if (!fp.cleanIptablesDenyRules())
                    throw new Exception("Could not set empty deny rules");
            } else {
                for (String r: list)
                    logger.d("deny " + r);
                if (!fp.setIptablesDenyRules(list))
                    throw new Exception("Could not set deny rules");
            }
            fp.setIptablesOption(true);
        }
    }

    /**
     * Works on the device policy only. It clears all four rule sets, then turns the proxy and
     * firewall options off. Return values are ignored, so each step runs even if an earlier one
     * reports failure.
     */
    public static void selectiveWipe(Context context) {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        FirewallPolicy fp = edm.getFirewallPolicy();
        fp.cleanIptablesAllowRules();
        fp.cleanIptablesDenyRules();
        fp.cleanIptablesProxyRules();
        fp.cleanIptablesRerouteRules();
        fp.setIptablesProxyOption(false);
        fp.setIptablesOption(false);
    }

    /**
     * Applies three allow entries and a wildcard deny, logging the full state before and after.
     * Any Exception is logged and swallowed, so a failing allow step also skips the deny step and
     * the second log.
     */
    public static void test(Context context, boolean container) {
        try {
            logger.d("before test");
            logRules(context, container);

            List<String> allow = new ArrayList<String>();
            // Each entry is an address or a dash-separated address range, followed by a colon and
            // wildcard fields separated by a semicolon.
            allow.add("172.31.0.101:*;*");
            allow.add("203.0.113.10:*;*");
            allow.add("192.168.1.0-192.168.255.255:*;*");
            List<String> deny = new ArrayList<String>();
            // A single all-wildcard deny entry, applied after the allow entries above.
            deny.add("*:*;*");
            setAllowRules(context,allow,container);
            setDenyRules(context,deny,container);

            logger.d("after test");
            logRules(context,container);

        } catch (Exception e) {
            logger.e("", e);
        }
    }

    /**
     * Logs the firewall and proxy options and every allow, deny, reroute and proxy rule held by
     * the chosen policy.
     */
    private static void logRules(Context context, boolean container) {
        if (container) {
            // Unlike the setters, an old Knox version is only logged here, and the container
            // policy is still queried.
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
                logger.d("Knox API < 2.0");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            FirewallPolicy firewallPolicy = kmcm.getFirewallPolicy();
            logger.d("firewall active=" + firewallPolicy.getIptablesOption());
            logger.d("allow");
            List<String> allow = firewallPolicy.getIptablesAllowRules();
            for (String r: allow)
                logger.d(r);
            logger.d("deby");
            List<String> deny = firewallPolicy.getIptablesDenyRules();
            for (String r: deny)
                logger.d(r);
            logger.d("reroute");
            List<String> reroute = firewallPolicy.getIptablesRerouteRules();
            for (String r : reroute)
                logger.d(r);
            logger.d("proxy active=" + firewallPolicy.getIptablesProxyOption());
            logger.d("proxy");
            List<String> proxy = firewallPolicy.getIptablesProxyRules();
            for (String r : proxy)
                logger.d(r);
        } else {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            FirewallPolicy fp = edm.getFirewallPolicy();
            // The device branch writes the same sequence of log lines as the container branch.
            logger.d("firewall active=" + fp.getIptablesOption());
            logger.d("allow");
            List<String> allow = fp.getIptablesAllowRules();
            for (String r: allow)
                logger.d(r);
            logger.d("deby");
            List<String> deny = fp.getIptablesDenyRules();
            for (String r: deny)
                logger.d(r);
            logger.d("reroute");
            List<String> reroute = fp.getIptablesRerouteRules();
            for (String r:reroute)
                logger.d(r);
            logger.d("proxy active=" + fp.getIptablesProxyOption());
            logger.d("proxy");
            List<String> proxy = fp.getIptablesProxyRules();
            for (String r:proxy)
                logger.d(r);
        }
    }
}
