package com.pelvaro.work.authmanager.accessgateway.urlrewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL rewrite engine, used for converting the request URLs to Access Gateway.
 */
public class UrlRewriter implements Serializable
{
    /**
     * Changing this value makes instances serialized with the current value unreadable.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * URL rewrite modes
     *
     */
    public enum UrlRewriteMode
    {
        /**
         * URLs should not be rewritten.
         */
        NoRewrite,
        /**
         * Rewrite a URL using the ENT CVPN mode.
         */
        EntCvpn,
        /**
         * Rewrite a URL using the Secure Gateway rewrite mode.
         */
        SG
    }

    /**
     * With these defaults translateUrl returns its input unchanged until both a gateway address
     * and a rewrite mode other than NoRewrite are set.
     */
    UrlRewriteMode m_mode = UrlRewriteMode.NoRewrite;
    URL m_gatewayAddress = null;

    /**
     * Sets the rewrite mode.
     *
     * @param mode The mode.
     */
    public void setUrlRewriteMode(UrlRewriteMode mode)
    {
        m_mode = mode;
    }

    /**
     * Gets the currently set rewrite mode.
     *
     * @return The mode.
     */
    public UrlRewriteMode getUrlRewriteMode()
    {
        return m_mode;
    }

    /**
     * Sets the Access Gateway host address.
     *
     * @param gatewayAddress URL to the Access Gateway host.
     */
    public void setGatewayAddress(URL gatewayAddress)
    {
        m_gatewayAddress = gatewayAddress;
    }

    /**
     * Gets the currently set URL to be used for the Access Gateway host.
     *
     * @return The set URL.
     */
    public URL getGatewayAddress()
    {
        return m_gatewayAddress;
    }

    /**
     * Gets the set Access Gateway host address.
     *
     * @return The Host component of the URL.
     */
    public String getGatewayHost()
    {
        return (m_gatewayAddress != null) ? m_gatewayAddress.getHost() : null;
    }

    /**
     * Translates the provided non-Access Gateway URL into the URL that can be used for requests
     * to the backend during the AG sessions.
     *
     * @param url The non-Access Gateway URL to translate.
     *
     * @return The Access Gateway URL
     *
     * @throws MalformedURLException
     */
    public URL translateUrl(URL url) throws MalformedURLException
    {
        URL translatedUrl = url;

        if ((m_gatewayAddress != null) && (m_mode != UrlRewriteMode.NoRewrite))
        {
            // Every mode other than EntCvpn, which here can only be SG, uses the SG form.
            if (m_mode == UrlRewriteMode.EntCvpn)
                translatedUrl = translateUrlCvpnMode(url);
            else
                translatedUrl = translateUrlSgMode(url);
        }

        return translatedUrl;
    }

    private URL translateUrlSgMode(URL url) throws MalformedURLException
    {
        // Let's take the file path from the original URL and add it to the gateway URL to rewrite the
        // non-Access Gateway URL into the SG version.
        return new URL(m_gatewayAddress.getProtocol(), m_gatewayAddress.getHost(), m_gatewayAddress.getPort(), url.getFile());
    }

    private URL translateUrlCvpnMode(URL url) throws MalformedURLException
    {
        // http://[FQDN_of_Gateway_hosted_resources_location]/cvpn/[backend_resource_scheme]/[backend_resource_url]
        String pathOnGateway = "/cvpn/%s/%s:%d%s";
        // Make sure we have a valid port (the URL may carry -1 when no port was given).
        int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();

        pathOnGateway = String.format(pathOnGateway, url.getProtocol(), url.getHost(), port, url.getFile());

        // The gateway port is copied as it is, so -1 leaves the result without a port.
        return new URL(m_gatewayAddress.getProtocol(), m_gatewayAddress.getHost(), m_gatewayAddress.getPort(), pathOnGateway);
    }
}
