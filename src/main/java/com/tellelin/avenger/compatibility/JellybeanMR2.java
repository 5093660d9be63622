/*
 * Static setters for API level 18 that write values into a WifiConfiguration's enterpriseConfig.
 * Two of them map integer codes to EAP and phase-2 enum values, and the others pass identity,
 * password, subject match and certificate data straight through.
 */
package com.tellelin.avenger.compatibility;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

@TargetApi(18)
public class JellybeanMR2 {
    
    public static void setAnonymousIdentity(WifiConfiguration wc, String anonymousIdentity) {
        wc.enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
    }
    
    public static void setEapMethod(WifiConfiguration wc, int type) {
        // Codes 0, 1 and 2 select PEAP, TLS and TTLS; any other code leaves the EAP method
        // unchanged.
        if (type == 0) wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        if (type == 1) wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        if (type == 2) wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
    }
    
    public static void setIdentity (WifiConfiguration wc, String identity) {
        wc.enterpriseConfig.setIdentity(identity);
    }
    
    public static void setPassword(WifiConfiguration wc, String password) {
        wc.enterpriseConfig.setPassword(password);
    }
    
    public static void setPhase2Method(WifiConfiguration wc, int phase2) {
        // Codes 0 to 4 map to NONE, PAP, MSCHAP, MSCHAPV2 and GTC; for example, 3 selects
        // MSCHAPV2, and any other value changes nothing.
        if (phase2 == 4) wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
        if (phase2 == 2) wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
        if (phase2 == 3) wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        if (phase2 == 1) wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
        if (phase2 == 0) wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
    }
    
    public static void setSubjectMatch(WifiConfiguration wc, String subjectMatch) {
        wc.enterpriseConfig.setSubjectMatch(subjectMatch);
    }
    
    public static void setCaCertificate(WifiConfiguration wc, X509Certificate cert) {
        wc.enterpriseConfig.setCaCertificate(cert);
    }
    
    public static void setClientKeyEntry(WifiConfiguration wc, PrivateKey key, X509Certificate cert) {
        // The private key and its certificate are set together in one call.
        wc.enterpriseConfig.setClientKeyEntry(key, cert);
    }
}
