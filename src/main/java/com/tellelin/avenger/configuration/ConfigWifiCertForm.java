package com.tellelin.avenger.configuration;

import java.io.Serializable;
import java.util.ArrayList;

/***
 *
 * ConfigWifiCertForm is a class to save the parameters of a AllSupport Wi-Fi configuration
 * 
 */
public class ConfigWifiCertForm implements Serializable {

    /**
     * Kept fixed so that stored or passed instances stay readable. It must change if the fields
     * change in a way that breaks compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * clesWifi - ArrayList containing the keys of a Wi-Fi network configuration
     */
    private ArrayList<String> clesWifi = null;

    /**
     * valeurWifi - ArrayList containing the value of the keys of the Wi-Fi network configuration
     */
    private ArrayList<String> valeurWifi = null;

    /**
     * update - Update of the configuration of an existing Wi-Fi network
     */
    private boolean update = false;

    /**
     * Value true if we have to disable the Wi-Fi
     */
    private boolean desactiveWifi = false;

    /**
     * hashXmlWifi - HashCode of the Wi-Fi XML configuration The XML configuration has already
     * installed
     */
    private int hashXmlWifi = 0;

    /**
     * reference of the request
     */
    private Long ref = (long) 0;

    /**
     * type of the certificate
     */
    private String typeCert = null;

    /**
     * Wi-Fi network SSID
     */
    private String ssid = null;

    /** Value true if the certificate file contains a PKCS12 and CA certificate */
    private boolean cAandPKCS12 = false;
   
    /** Id of the certificate in the AllSupport referential */
    private String certIdentityId = null;
    
    /***
     * Class constructor
     * 
     * @param ssid - Wi-Fi network SSID
     * @param clesWifi - ArrayList containing the key of the Wi-Fi configuration
     * @param valeurWifi - ArrayList containing the value of the keys of the Wi-Fi configuration
     * @param update - Update of a Wi-Fi configuration
     * @param desactiveWifi - disable Wi-Fi 
     * @param hashXmlWifi - HashCode of the Wi-Fi XML configuration The XML configuration has already installed
     * @param ref - Reference of the request
     * @param cAandPKCS12 - Value true if the certificate file contains a PKCS12 and CA certificate
     */
    public ConfigWifiCertForm(String ssid, ArrayList<String> clesWifi,
        ArrayList<String> valeurWifi, boolean update, boolean desactiveWifi,
        int hashXmlWifi, Long ref, boolean cAandPKCS12) {

        // The two lists are paired by index: the value at position i belongs to the key at
        // position i. Both are kept by reference, not copied.
        this.setClesWifi(clesWifi);
        this.setValeurWifi(valeurWifi);
        this.setUpdate(update);
        this.setDesactiveWifi(desactiveWifi);
        this.setHashXmlWifi(hashXmlWifi);
        // A null ref passed in replaces the default of 0.
        this.setRef(ref);
        this.setSsid(ssid);
        // This flag has no setter and is only set here. typeCert and certIdentityId are not set by
        // the constructor and stay null until their setters are called.
        this.cAandPKCS12 = cAandPKCS12;
    }

    /***
     * Save the key of the Wi-Fi configuration
     * 
     * @param clesWifi - ArrayList containing the key of the Wi-Fi configuration
     */
    public void setClesWifi(ArrayList<String> clesWifi) {
        this.clesWifi = clesWifi;
    }

    /***
     * Get the key of the Wi-Fi configuration
     * 
     * @return ArrayList containing the key of the Wi-Fi configuration
     */
    public ArrayList<String> getClesWifi() {
        return clesWifi;
    }

    /***
     * Save the value of the keys of the Wi-Fi configuration
     * 
     * @param valeurWifi - ArrayList containing the Wi-Fi settings key values
     */
    public void setValeurWifi(ArrayList<String> valeurWifi) {
        this.valeurWifi = valeurWifi;
    }

    /***
     * Get the value of the keys of the Wi-Fi configuration
     * 
     * @return ArrayList containing the value of the keys of the Wi-Fi configuration
     */
    public ArrayList<String> getValeurWifi() {
        return valeurWifi;
    }

    /***
     * Save an update of a Wi-Fi configuration
     * 
     * @param update - update of a Wi-Fi configuration
     */
    public void setUpdate(boolean update) {
        this.update = update;
    }

    /***
     * Get an update of a Wi-Fi configuration
     * 
     * @return Value true if it is an update
     */
    public boolean isUpdate() {
        return update;
    }

    /***
     * Save the disable Wi-Fi value
     * 
     * @param desactiveWifi - disable Wi-Fi 
     */
    public void setDesactiveWifi(boolean desactiveWifi) {
        this.desactiveWifi = desactiveWifi;
    }

    /***
     * Disabling the Wi-Fi
     * 
     * @return Value true if the disable Wi-Fi value
     */
    public boolean isDesactiveWifi() {
        return desactiveWifi;
    }

    /***
     * Save the HashCode of the Wi-Fi configuration
     * 
     * @param hashXmlWifi - HashCode of the Wi-Fi XML configuration The XML configuration has already installed
     */
    public void setHashXmlWifi(int hashXmlWifi) {
        // 0 is the default value when no hash has been given.
        this.hashXmlWifi = hashXmlWifi;
    }

    /***
     * Get the HashCode of the Wi-Fi configuration
     * 
     * @return HashCode of the Wi-Fi configuration
     */
    public int getHashXmlWifi() {
        return hashXmlWifi;
    }

    /***
     * Save the request reference
     * 
     * @param ref - Reference of the request
     */
    public void setRef(Long ref) {
        this.ref = ref;
    }

    /***
     * Get the reference of the request
     * 
     * @return Reference of the request
     */
    public Long getRef() {
        return ref;
    }

    /***
     * Save the type of certificate
     * 
     * @param typeCert - Type of certificate
     * 
     */
    public void setTypeCert(String typeCert) {
        this.typeCert = typeCert;
    }

    /***
     * Get the type of certificate
     * 
     * @return type de certificat
     */
    public String getTypeCert() {
        return this.typeCert;
    }

    /***
     * Save the Wi-Fi network SSID
     * 
     * @param ssid - Wi-Fi network SSID
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /***
     * Get the Wi-Fi network SSID
     * 
     * @return Wi-Fi network SSID
     */
    public String getSsid() {
        return ssid;
    }

    /***
     * Get the value true if the certificate file contains a PKCS12 and CA certificate
     * @return Value true if the certificate file contains a PKCS12 and CA certificate
     */
    public boolean isCAandPKCS12() {
        return cAandPKCS12;
    }
    
    /***
     * Save the Id of the certificate in the AllSupport referential
     * @param certIdentityId - Id of the certificate in the AllSupport referential
     */
    public void setCertIdentityId(String certIdentityId) {
        this.certIdentityId = certIdentityId;
    }

    /***
     * Get the Id of the certificate in the AllSupport referential
     * @return Id of the certificate in the AllSupport referential
     */
    public String getCertIdentityId() {
        return this.certIdentityId;
    }
    
}
