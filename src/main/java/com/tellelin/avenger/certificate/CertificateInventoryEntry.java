package com.tellelin.avenger.certificate;

/**
 * Entry for the certificate inventory
 * 
 */
public class CertificateInventoryEntry {
    /**
     * This separator joins service and certificate name in inventory keys. readAll splits at its
     * first occurrence, so service names must not contain it.
     */
    protected static final String SEP = "/";
    /**
     * These values are stored as key prefixes. Renaming one orphans entries already saved under
     * the old name. The same strings also prefix key-chain names as prefix + "_" + id.
     */
    public static String CERT_TOUCHDOWN = "touchdownEmailConfig";
    public static String CERT_SAMSUNG_EMAIL = "samsungEmailConfig";
    public static String CERT_SAMSUNG_VPN = "samsungVpnConfig";
    public static String CERT_SAMSUNG_ENTERPRISE_VPN = "samsungEVpnConfig";
    public static String CERT_INSTALL = "certificatInstallerConfig";
    public static String CERT_WIFI = "wifiCertifConfig";
    public static String CERT_ANYCONNECT = "anyConnect";
    public static String CERT_AMAZON_VPN = "amazonVpnConfig";

    /**
     * The name of the certificate in the certificate store under Android.
     */
    protected String certAliasKeystoreAndroid = null;

    /**
     * The name of the certificate.
     */
    protected String certName;

    /**
     * The name of the service for which the certificate is reserved.
     */
    protected String serviceName;

    /**
     * the signature as BASE64 encoded string.
     */
    protected String certSignature;

    /**
     * The signature may be null, as after a failed inventory read.
     */
    public CertificateInventoryEntry(String serviceName, String certName, String certSignature) {
        this.serviceName = serviceName;
        this.certName = certName;
        this.certSignature = certSignature;
    }

    public String getCertName() {
        return certName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getCertSignature() {
        return certSignature;
    }

    /**
     * CertificateInventory never stores this alias, so it lives only in this object.
     */
    public String getCertAliasKeystoreAndroid() {
        return certAliasKeystoreAndroid;
    }

    public void setCertAliasKeystoreAndroid(String certAliasKeystoreAndroid) {
        this.certAliasKeystoreAndroid = certAliasKeystoreAndroid;
    }
}
