package com.pelvaro.vpn.config;

import java.util.List;

/**
 * Parsed VPN configuration, as returned by CitrixVpnServiceWrapper.getConfig from the dynamically
 * loaded implementation.
 */
public interface IVPNConfiguration
{
    
    /**
     * 
     * @return returns list of suffix's from configuration file
     */
    public List<String> getSuffixList();
    
    /**
     * 
     * @return returns list of routes from configuration file
     */
    public List<String> getRoutesList();
    
    /**
     * 
     * @param url
     * @return true if it is an internal URL, false otherwise
     */
    public boolean isInternalURL(String url);
    
    public String toString();

}
