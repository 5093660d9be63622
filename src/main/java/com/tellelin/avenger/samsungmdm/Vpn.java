/*
 * Manages device VPN profiles through the enterprise VpnPolicy and keeps static state for
 * per-container VPN setup. configure checks the type, installs certificates into credential
 * storage for L2TP_IPSEC, then either creates the profile or updates it field by field.
 * configureVpnContainer only stores the profile JSON, certificates and a GenericVpnPolicy in
 * static fields; VPNBindReciever reads them later when the bind result broadcast arrives, and
 * configureVpnPerAppContainer needs gm to be set. selectiveWipe and refreshCertInventory keep the
 * VPN certificate inventory in line with the profiles that exist.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.VpnPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.GenericVpnPolicy;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class Vpn
{

    /**
     * Deletes every profile listed by the policy and then clears all VPN-type inventory entries.
     * When the list is null, neither profiles nor inventory are touched.
     */
    public static void selectiveWipe ( Context context ) throws Exception
    {
        VpnPolicy policy = ( ( EnterpriseDeviceManager ) context.getSystemService ( "enterprise_policy" ) ).getVpnPolicy ();
        String[] vpnNames = policy.getVpnList ();
        if ( vpnNames != null )
        {
            for ( String name : vpnNames )
            {
                logger.d ( "removing " + name + " VPN" );
                policy.deleteProfile ( name );
            }
            CertificateInventory.clear ( context , CertificateInventoryEntry.CERT_SAMSUNG_VPN );
        }
    }

    static Logger logger = Logger.getLogger ( "samsungmdm.Vpn" );

    /**
     * Creates or updates the profile named name. An Exception is thrown at the first step that
     * fails, and settings already applied by earlier steps are kept.
     */
    public static void configure ( Context context , String name , String type , String server , String username , String password , boolean useSecureConnect , String groupPassword , boolean hasInstallClientCertificate , String vpnClientCert , String clientCertThumbPrint , String clientCertPassword , String vpnCACert ) throws Exception
    {
        logger.d ( "configuring " + name + " VPN" );
        String caCertName = null;

        byte[] clientCert = null;

        // The type is checked before the policy or credential storage is touched.
        if ( !( type.equals ( "L2TP_IPSEC" ) || type.equals ( "L2TP_IPSEC_PSK" ) || type.equals ( "PPTP" ) ) )
        {
            throw new Exception ( "Unsupported VPN type: " + type );
        }

        VpnPolicy policy = ( ( EnterpriseDeviceManager ) context.getSystemService ( "enterprise_policy" ) ).getVpnPolicy ();


        // Storage is unlocked for every non-PPTP type, and also for PPTP when Util.SDK_VERSION is
        // 14 or more; PPTP on SDK 10 skips the unlock.
        if ( Util.SDK_VERSION >= 14 || !type.equals ( "PPTP" ) )
        {
            Security.unlockCredentialStorage ( context );
        }

        if ( type.equals ( "L2TP_IPSEC" ) )
        {
            // The client certificate is installed only when the flag is set and the Base64 text is
            // non-empty. A decode that yields no bytes throws before anything is installed.
            if ( hasInstallClientCertificate && vpnClientCert != null && vpnClientCert.length () > 0 )
            {
                if ( vpnClientCert != null )
                {
                    clientCert = Base64.decode ( vpnClientCert );
                }
                else
                {
                    clientCert = new byte[ 0 ];
                }
                if ( clientCert == null || clientCert.length == 0 )
                {
                    logger.e ( "Invalid client certificate content for " + name + " VPN" );
                    throw new Exception ( "Could not set user certificate for " + name + " VPN" );
                }
                // The thumbprint is used as the alias; the profile later names the user
                // certificate by this same value.
                Security.installPkcs12 ( context , clientCertThumbPrint , clientCert , clientCertPassword , CertificateInventoryEntry.CERT_SAMSUNG_VPN );
            }

            if ( vpnCACert != null && vpnCACert.length () > 0 )
            {
                byte[] caCert;

                if ( vpnCACert != null )
                {
                    caCert = Base64.decode ( vpnCACert );
                }
                else
                {
                    caCert = new byte[ 0 ];
                }

                // For name "corp" the alias is "VPN_ca_corp". caCertName stays null when no CA is
                // given or the type is not L2TP_IPSEC, so the CA setter below is skipped.
                caCertName = "VPN_ca_" + name;
                Security.installCA ( context , caCertName , caCert , CertificateInventoryEntry.CERT_SAMSUNG_VPN );
            }
        }

        // A null id means no profile of this name exists yet.
        String id = policy.getId ( name );

        // An existing profile of another type is removed and created again
        if ( id != null && !policy.getType ( name ).equals ( type ) )
        {
            if ( !policy.getType ( name ).equals ( "PPTP" ) )
            {
                Security.unlockCredentialStorage ( context );
            }
            // The inventory refresh runs before deleteProfile, so aliases still named by the old
            // profile count as active and stay in the inventory.
            refreshCertInventory ( context );
            policy.deleteProfile ( name );
            id = null;
        }

        if ( id == null )
        {
            // A client certificate is expected but no content was decoded in this call, either
            // because the type is not L2TP_IPSEC or because the text was empty. The thumbprint's
            // inventory entry is dropped before throwing.
            if ( hasInstallClientCertificate && clientCertThumbPrint != null && clientCert == null )
            {
                CertificateInventoryEntry cie = new CertificateInventoryEntry ( CertificateInventoryEntry.CERT_SAMSUNG_VPN , clientCertThumbPrint , null );
                CertificateInventory.remove ( context , cie );
                throw new Exception ( "Could not create " + name + " VPN. Need certificate content." );
            }

            VpnAdminProfile conf = new VpnAdminProfile ();
            conf.profileName = name;
            conf.vpnType = type;
            conf.serverName = server;
            conf.userName = username;
            conf.userPassword = password;

            // The PPTP and pre-shared-key fields are set whatever the type.
            conf.PPTPEncryptionEnable = useSecureConnect;
            conf.IPSecPreSharedKey = groupPassword;
            if ( hasInstallClientCertificate )
            {
                conf.IPSecUserCertificate = clientCertThumbPrint;
            }
            conf.IPSecCaCertificate = caCertName;

            if ( !policy.createProfile ( conf ) )
            {
                throw new Exception ( "Could not create " + name + " VPN" );
            }
        }
        else
        {
            // Update path: the server and user name are always set, the PSK only for
            // L2TP_IPSEC_PSK, the certificates only for L2TP_IPSEC, and encryption only for PPTP.
            if ( !policy.setServerName ( name , server ) )
            {
                throw new Exception ( "Could not set server for " + name + " VPN" );
            }
            if ( type.equals ( "L2TP_IPSEC_PSK" ) && !policy.setIPSecPreSharedKey ( name , groupPassword ) )
            {
                throw new Exception ( "Could not set psk for " + name + " VPN" );
            }

            if ( type.equals ( "L2TP_IPSEC" ) )
            {
                // If the user certificate cannot be set, its inventory entry is removed so the
                // inventory does not list a certificate no profile uses.
                if ( hasInstallClientCertificate && clientCertThumbPrint != null && !policy.setIPSecUserCertificate ( name , clientCertThumbPrint ) )
                {
                    CertificateInventoryEntry cie = new CertificateInventoryEntry ( CertificateInventoryEntry.CERT_SAMSUNG_VPN , clientCertThumbPrint , null );
                    CertificateInventory.remove ( context , cie );
                    throw new Exception ( "Could not set user certificate for " + name + " VPN" );
                }

                if ( caCertName != null && !policy.setIPSecCaCertificate ( name , caCertName ) )
                {
                    throw new Exception ( "Could not set CA certificate for " + name + " VPN" );
                }
            }
            if ( type.equals ( "PPTP" ) && !policy.setPPTPEncryptionEnabled ( name , useSecureConnect ) )
            {
                throw new Exception ( "Could not set PPTPEncryption for " + name + " VPN" );
            }
            if ( !policy.setUserName ( name , username ) )
            {
                throw new Exception ( "Could not set user for " + name + " VPN" );
            }

            // A null or empty password leaves the stored password unchanged.
            if ( password != null && password.length () > 0 )
            {
                if ( !policy.setUserPassword ( name , password ) )
                {
                    throw new Exception ( "Could not set password for " + name + " VPN" );
                }
            }
        }
    }

    /**
     * These fields are shared with VPNBindReciever. Each configureVpnContainer call overwrites all
     * of them, so only the latest container configuration is used when the bind result arrives.
     */
    static String objectJson = null;
    static String caCertVpnId = null;
    static String caCertVpn = null;
    static String userCertVpn = null;
    static String userCertVpnId = null;
    static String passUserCertVpn = null;
    /**
     * Stays null until configureVpnContainer runs; configureVpnPerAppContainer throws while it is
     * null.
     */
    static GenericVpnPolicy gm = null;
    static Long refVpn = null;

    /**
     * Stores the inputs for the later bind result and obtains the GenericVpnPolicy for packageApps
     * in the container given by Container.getId. No profile is created here.
     */
    public static void configureVpnContainer ( Context context , String vpnJson , String packageApps , String VpnUserCert , String vpnUserCertPassword , String vpnUserCertThumbPrint , String vpnCACert , String vpnCACertThumbPrint , Long ref ) throws Exception
    {
        // KNOX_ENTERPRISE_SDK_VERSION_NONE is -99, which is below 5, so the call also fails when
        // the Knox API is unavailable.
        if ( Version.getKnoxVersionInt ( context ) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0 )
        {
            throw new Exception ( "Knox API is < at 2.0" );
        }
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance ();
        objectJson = vpnJson;
        userCertVpn = VpnUserCert;
        passUserCertVpn = vpnUserCertPassword;
        caCertVpn = vpnCACert;
        caCertVpnId = vpnCACertThumbPrint;
        userCertVpnId = vpnUserCertThumbPrint;
        gm = ekm.getGenericVpnPolicy ( packageApps , Container.getId ( context ) );
        refVpn = ref;
    }

    public static void configureVpnPerAppContainer ( Context context , ArrayList <String> packageNames , String profileName , Long ref ) throws Exception
    {
        if ( Version.getKnoxVersionInt ( context ) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0 )
        {
            throw new Exception ( "Knox API is < at 2.0" );
        }
        // With an empty package list addPackagesToVpn is not called, ret stays 0, and status 1 is
        // reported.
        int ret = 0;
        if ( gm == null )
        {
            throw new Exception ( "Vpn Container not configured" );
        }
        if ( !packageNames.isEmpty () )
        {

            String[] s = new String[ packageNames.size () ];
            for ( int i = 0 ; i < packageNames.size () ; i++ )
            {
                s[i] = packageNames.get ( i );
            }
            ret = gm.addPackagesToVpn ( s , profileName );
        }
        // A return of -1 is reported with status 0; every other value is reported with status 1.
        if ( ret != -1 )
        {
            new Response ( KernelService.shtp , ServicesEnumeration.XML_CONFIG , 1 , ref , true );
        }
        else
        {
            new Response ( KernelService.shtp , ServicesEnumeration.XML_CONFIG , 0 , ref , true );
        }
    }

    /**
     * Removes VPN-type inventory entries whose certificate name is no longer used as a user or CA
     * certificate alias by any profile.
     */
    public static void refreshCertInventory ( Context context )
    {
        VpnPolicy policy = ( ( EnterpriseDeviceManager ) context.getSystemService ( "enterprise_policy" ) ).getVpnPolicy ();

        // The map is used as a set of user and CA certificate aliases still named by some VPN profile.
        HashMap <String, String> activeVPNcerts = new HashMap <String, String> ();
        // Without credential storage nothing is removed from the inventory.
        if ( !Security.isCredentialStorageAvailable ( context ) )
        {
            logger.d ( "Credential storage not available." );
        }
        else
        {
            String[] vpnNames = policy.getVpnList ();
            if ( vpnNames != null )
            {
                for ( String name : vpnNames )
                {
                    String s = policy.getIPSecUserCertificate ( name );
                    if ( s != null )
                    {
                        activeVPNcerts.put ( s , s );
                    }
                    String ca = policy.getIPSecCaCertificate ( name );
                    if ( ca != null )
                    {
                        activeVPNcerts.put ( ca , ca );
                    }

                }
            }
            ArrayList <CertificateInventoryEntry> certInventory = CertificateInventory.readAll ( context , CertificateInventoryEntry.CERT_SAMSUNG_VPN );

            // Drop inventory entries no longer referenced by any VPN profile
            for ( CertificateInventoryEntry cei : certInventory )
            {
                // An entry is kept only if its certificate name exactly matches one of the
                // collected aliases.
                if ( activeVPNcerts.get ( cei.getCertName () ) == null )
                {
                    CertificateInventory.remove ( context , cei );
                }
            }
        }
    }

    /**
     * Configures a PPTP profile named TEST with fixed values and logs any exception instead of
     * passing it on.
     */
    public static void test ( Context context )
    {
        try
        {
            configure ( context , "TEST" , "PPTP" , "vpn.site.com" , "test" , "pwd" , true , null , false , null , null , null , null );
        }
        catch ( Exception e )
        {
            logger.e ( "" , e );
        }
    }

}
