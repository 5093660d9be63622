/*
 * Describes one server endpoint: host, port, path, TLS and proxy flags, a certificate flag, an
 * IPv4 range kept as two longs, and an instance name. fromURL parses an address string into an
 * instance with defaults, and getServer and toString render it back as URLs. clone copies every
 * field, while equals and hashCode compare all fields except instance.
 */
package com.tellelin.avenger.communication;

import java.util.Objects;

public class ServletDef implements Cloneable {
    public    String hostname;
    public    int    port;
    public    String path;
    public    boolean useSSL;
    public    boolean useProxy;
    /**
     * With the default ipBegin 0 and ipEnd -1, toString prints a range, because ipEnd is nonzero.
     */
    public    long         ipBegin = 0;
    public    long         ipEnd   = -1;
    public    boolean      useCert  = false;
    public    String       instance;
  
    @Override
    protected Object clone() {
        ServletDef s = new ServletDef();
        s.hostname        = hostname != null ? new String(hostname) : null;
        s.port            = port;
        s.path            = path != null ? new String(path) : null;
        s.useSSL          = useSSL;
        s.useProxy        = useProxy;
        s.useCert         = useCert;
        s.ipBegin         = ipBegin;
        s.ipEnd           = ipEnd;
        s.instance        = instance;
        return s;
    }
    
    @Override
    public String toString() {
        
        String s = "server = http"+(useSSL?"s":"")+"://"+hostname+":"+port+path;
        if (ipBegin !=0 || ipEnd !=0) {
            s+=" ("+((ipBegin>>24)&255)+"."+((ipBegin>>16)&255)+"." + ((ipBegin>>8)&255)+"."+ ((ipBegin)&255);
            s+=" to " +((ipEnd>>24)&255)+"."+((ipEnd>>16)&255)+"." +((ipEnd>>8)&255)+"."+((ipEnd)&255)+")";
        }
        return s;
    }
    
    public String getServer() {
        String portString = "";
        if (port == -1) { // the port is not set
          portString = "";
        }
        else {
          portString = ":" + port;
        }
        // Built from instance, while toString uses path.
        return "http"+(useSSL?"s":"")+"://"+hostname+portString+"/"+instance;
    }
    
    @Override
    public boolean equals(Object another) {
        // Requires the exact same runtime class, so a subclass instance never equals a ServletDef.
        if (another == null || another.getClass() != this.getClass()) return false;
              
        ServletDef sd = (ServletDef) another;
        // instance is left out of the comparison, and hashCode below hashes the same fields, which
        // keeps the two consistent.
        return (ipBegin    == sd.ipBegin    &&
        ipEnd      == sd.ipEnd      &&
        useProxy   == sd.useProxy   &&
        useSSL     == sd.useSSL     &&
        port       == sd.port       &&
        useCert    == sd.useCert    &&
        hostname.compareTo(sd.hostname) == 0 &&
        path.compareTo(sd.path) == 0);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(ipBegin, ipEnd, useProxy, useSSL, port, useCert, hostname, path);
    }
    
    public static ServletDef fromURL(String address) {
        ServletDef sd = new ServletDef() ;
        // Defaults used when the address omits them: port 443, TLS on and a fixed instance name.
        sd.port = 443 ;
        sd.useSSL = true ;
        sd.instance = "zdm" ;
        
        // An address with no scheme keeps the TLS default.
        if ( address.startsWith("https://") ) {
            address = address.substring("https://".length()) ;
        } else if ( address.startsWith("http://")) {
            address = address.substring("http://".length()) ;
            sd.useSSL = false ;
        }
        
        // Everything after the first slash becomes the instance; for example, h:8443/abc gives
        // instance abc and leaves h:8443.
        int i = address.indexOf("/");
        if ( i != -1 ) {
            sd.instance = address.substring(i+1, address.length());
            address = address.substring(0, i);
        } else {
            // With no slash, the instance becomes the host prefix before a fixed domain suffix,
            // but only when that suffix is not at index 0.
            i = address.indexOf(".cloud.vendor.example"); 
            if ( i > 0 ) {
                sd.instance = address.substring(0, i);
            }
        }
        
        // The text after the first colon is parsed as the port; if parsing fails, the port keeps
        // its default and the colon part is still dropped.
        i = address.indexOf(":");
        if ( i != -1 ) {
            try {
                sd.port = Integer.parseInt(address.substring(i+1, address.length())) ;
                address = address.substring(0, i);
            } catch (NumberFormatException e ) {
                address = address.substring(0, i);
            } finally {
                address.substring(0, i);
            }
        }
        
        sd.hostname = new String(address) ;
        // The path is the instance with a leading slash added when missing, plus /nps; for
        // example, instance abc gives /abc/nps.
        if (sd.instance.startsWith("/"))
            sd.path = sd.instance + "/nps";
        else
            sd.path = "/" + sd.instance + "/nps";
        
        return sd;
    }  
}
