/*
 * Carries discovery output from AutoDiscoverClient to its caller as mutable fields with getters
 * and setters. Which fields are filled depends on the branch taken: ZDM matches set type and URL,
 * email-path ZDM matches also set ServerInfo, and account service detection sets type, URL, AG
 * auth result and key manager.
 */
package com.pelvaro.work.common.discover;

import com.pelvaro.work.Constants.ServerType;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.tellelin.avenger.autodiscovery.ServerInfo;

import java.net.URL;

/**
 * AutoDiscoveryResult holds all the information from server discovery that may include server type, server address, AG auth result, etc.
 */
public class AutoDiscoveryResult {
    /**
     * Starts as UNKNOWN, which is what callers see when no discovery branch matched.
     */
    private ServerType m_serverType = ServerType.UNKNOWN;
    private URL m_url = null;
    /**
     * Set only when a ZDM server came from a stored Tellelin database entry on the email path.
     */
    private ServerInfo m_serverInfo = null;

    /**
     * This and the key manager stay null unless account service detection ran.
     */
    private AgAuthResult m_agAuthResult = null;
    private X509CtxKeyManager m_keyManager = null;


    public ServerType getServerType() {
        return m_serverType;
    }

    public void setServerType(ServerType type) {
        this.m_serverType = type;
    }

    public URL getUrl() {
        return m_url;
    }

    public void setUrl(URL address) {
        this.m_url = address;
    }

    public ServerInfo getServerInfo() {
        return m_serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        m_serverInfo = serverInfo;
    }

    public AgAuthResult getAGAuthResult() {
        return m_agAuthResult;
    }

    public void setAGAuthResult(AgAuthResult agAuthResult) {
        m_agAuthResult = agAuthResult;
    }

    public X509CtxKeyManager getKeyManager() {
        return m_keyManager;
    }

    public void setKeyManager(X509CtxKeyManager m_keyManager) {
        this.m_keyManager = m_keyManager;
    }
}
