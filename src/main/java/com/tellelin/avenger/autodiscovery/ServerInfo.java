/*
 * Holds one parsed discovery answer as plain fields with accessors. DiscoveryManager sets every
 * field while parsing the semicolon-separated reply, using defaults when trailing fields are
 * missing, and logs the result through toString.
 */
package com.tellelin.avenger.autodiscovery;

/**
 * Holds one discovery answer. domainType and appcOrAGUrl stay null until set.
 */
public class ServerInfo
{
    private String tenant;
    /**
     * Comes from field 1 via Integer.parseInt, so a non-numeric port fails discovery before a
     * ServerInfo is returned.
     */
    private int port;
    private String host;
    private boolean useSSL;
    /**
     * Stays false unless field 11, or field 15 when a URL is present, parses as "true".
     */
    private boolean checkServerCert;
    private DomainType domainType;
    /**
     * Never holds empty text or the literal "null" after discovery, since both are stored as null.
     */
    private String appcOrAGUrl;
    /**
     * Defaults to false when the answer has fewer than 17 fields.
     */
    private boolean bCertPinningRequired;
    /**
     * Re-enroll is allowed unless the answer says otherwise.
     */
    private boolean bAllowReEnroll = true;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean getSSL() {
        return useSSL;
    }

    public void setSSL(boolean value) {
        this.useSSL = value;
    }

    /**
     * DiscoveryManager stores the certificate-check flag here.
     */
    public boolean getCheckServerCert() {
        return checkServerCert;
    }

    public void setCheckServerCert(boolean val) {
        this.checkServerCert = val;
    }

    public enum DomainType {
        EMAIL, UPN;

        /**
         * Only "EMAIL", in any case, maps to EMAIL. Null or any other text gives UPN.
         */
        public static DomainType getType(String type)
        {
            return "EMAIL".equalsIgnoreCase(type)? EMAIL : UPN;
        }
    }

    public DomainType getDomainType() {
        return domainType;
    }

    public void setDomainType(DomainType domainType) {
        this.domainType = domainType;
    }

    public String getAppcOrAGUrl()
    {
        return appcOrAGUrl;
    }

    public void setAppcOrAGUrl(String appcUrl)
    {
        this.appcOrAGUrl = appcUrl;
    }

    public boolean isCertPinningRequired() {
        return bCertPinningRequired;
    }

    public void setCertPinningRequired(boolean pinningRequired) {
        this.bCertPinningRequired = pinningRequired;
    }

    public void setAllowReEnroll(boolean allowReEnroll) {
        this.bAllowReEnroll = allowReEnroll;
    }

    public boolean isAllowReEnroll() {
        return bAllowReEnroll;
    }

    @Override
    public String toString() {
        return "http" + (useSSL ? "s" : "") + "://" +
                host + ":" + port + "/" + tenant + ", check cert=" + checkServerCert +
                ", cert pinning required = " + isCertPinningRequired() + ", show ReEnroll link ?  " + bAllowReEnroll;
    }

}
