package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.FileUtils;

import java.io.Serializable;

/**
 * This class is an abstract class that contains Android VPN specific data. It is a base class for
 * specific editions of AGEE authentication results.
 *
 */
public abstract class AgAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by setVPNConfigFileLocation, and reset to null when the stored file fails to parse.
     */
    private String m_vpnConfigFileLocation;
 
    protected boolean m_fullVpn;

    private static final Logger m_logger = Logger.getLogger(AgAuthResult.class);

    /**
     * Each instance gets its own rewriter. setUrlRewriteMode changes it in place, so a reference
     * from getUrlRewriter sees the new mode.
     */
    protected UrlRewriter m_urlRewriter = new UrlRewriter();

    public  UrlRewriter getUrlRewriter() {
        return m_urlRewriter;
    }

    public void setUrlRewriteMode(UrlRewriter.UrlRewriteMode urlRewriteMode) {
        m_urlRewriter.setUrlRewriteMode(urlRewriteMode); 
    }
    
    public boolean vpnCapable() {
        return m_fullVpn;
    }

    public void setVpnCapable(boolean vpnCapable) {
        m_fullVpn = vpnCapable;
    }

    /** Return all cookies collected during authentication. 
     * @return CookieKeyValuePair[]
     */
    public abstract CookieKeyValuePair[] getCookies();

    /** Clear all authentication cookies.
     * 
     */
    public abstract void clearCookies();	

    /**
     * These base versions return null. Only an edition that keeps these cookies overrides them.
     */
    public String get_NSC_AAAC_Cookie() {
        return null;
    }

    public CookieKeyValuePair get_NSC_CERT_Cookie() {
        return null;
    }

    public String get_NSC_NAME_CookieValue() {
        return null;
    }

    /**
     * Returns the file containing VPN configuration
     *
     * @return  a string representing absolute file path where config is saved
     */
    public String getVPNConfigFileLocation() {
        return m_vpnConfigFileLocation;
    }

    /**
     * Sets the file containing VPN configuration
     *
     * @param vpnConfigFileLocation
     *          file containing VPN config
     */
    public void setVPNConfigFileLocation(Context context, String vpnConfigFileLocation) {
        // An empty or null location turns VPN capability off but leaves any earlier stored
        // location in place.
        if (!TextUtils.isEmpty(vpnConfigFileLocation)) {
            setVpnCapable(true);
            m_vpnConfigFileLocation = vpnConfigFileLocation;
            byte[] config = FileUtils.read(m_vpnConfigFileLocation);
            
            IVPNConfiguration vpnConfig = CitrixVpnServiceWrapper.getConfig(context, config, null);
            // The capability flag set above stays true here; only the location is cleared and the
            // file removed.
            if (vpnConfig == null) {
                // if config can't be parsed, delete file as it can't be used
                m_logger.e("Failed to parse config, deleting config file");
                FileUtils.delete(m_vpnConfigFileLocation);
                m_vpnConfigFileLocation = null;
            }
        }
        else {
            m_logger.e("vpn config file location is empty. Setting vpn capable to false");
            setVpnCapable(false);
        }
    }

    /** Generates an IVPNConfiguration object from the stored VPN config file.
     * @param context
     * @return vpn configuration object of type IVPNConfiguration
     */
    public IVPNConfiguration getVpnConfig(Context context) {
        IVPNConfiguration vpnConfig = null;
        // The file is read and parsed again on every call. The result is null when no location is
        // stored or parsing fails.
        if (!TextUtils.isEmpty(m_vpnConfigFileLocation)) {
            // read config from file
            byte[] config = FileUtils.read(m_vpnConfigFileLocation);
            vpnConfig = CitrixVpnServiceWrapper.getConfig(context, config, null);
        }
        return vpnConfig;
    }
}
