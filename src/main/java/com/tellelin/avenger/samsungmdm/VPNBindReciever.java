/*
 * Handles the broadcast that reports a VPN bind result and then creates or replaces the container
 * VPN profile whose JSON, certificates and GenericVpnPolicy were stored earlier in Vpn's static
 * fields. Vpn.configureVpnContainer must run before the broadcast arrives, because Vpn.gm and
 * Vpn.objectJson are read without checks. KernelService.hashListVpn holds hashCodes of profile
 * JSON already applied, so a profile whose JSON hash is known is left alone. After a profile is
 * created, the CA and user certificates are installed and their SHA-1 digests recorded in the
 * certificate inventory. A Response carrying Vpn.refVpn is then sent.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class VPNBindReciever extends BroadcastReceiver
{
    public static final String ACTION_BIND_RESULT = "com.samsung.android.mdm.VPN_BIND_RESULT";
    public static final String BIND_VENDOR = "vpn_bind_vendor";
    public static final String BIND_STATUS = "vpn_bind_status";

    private int indexVpnHash = 0;

    @Override
    public void onReceive ( Context context , Intent intent )
    {
        // The action is matched ignoring case; any other action does nothing. The vendor and
        // status extras read below are only logged and do not affect the outcome.
        if ( intent.getAction ().equalsIgnoreCase ( ACTION_BIND_RESULT ) )
        {
            // 300 stays in place when createVpnProfile is never called, for example when a profile
            // with the same name and a known JSON hash already exists; that case is still reported
            // with status 0 at the end.
            int state = 300;
            String vendorName = intent.getStringExtra ( BIND_VENDOR );
            boolean status = intent.getBooleanExtra ( BIND_STATUS , false );
            logger.d ( "vendorName " + vendorName );
            logger.d ( "status " + status );
            logger.d ( "objectJson " + Vpn.objectJson );

            // A null list is handled as having no profiles, so the profile is created straight
            // away.
            List <String> vpnProfiles = Vpn.gm.getAllVpnProfiles ();
            if ( vpnProfiles == null )
            {
                state = Vpn.gm.createVpnProfile ( Vpn.objectJson );
                logger.d ( "add profile " + state );
            }
            else
            {
                logger.d ( "count vpn container " + vpnProfiles.size () );
                boolean exist = false;
                for ( String s : vpnProfiles )
                {
                    // Profile names are taken from each returned profile string with the same
                    // parser used for the stored JSON, so both must contain the exact
                    // "profileName":" key text.
                    String profileName = getNameProfile ( s );
                    logger.d ( "vpn name " + profileName );
                    if ( profileName.equals ( getNameProfile ( Vpn.objectJson ) ) )
                    {
                        logger.d ( "vpn name " + profileName + " exist" );
                        exist = true;
                        // When the hash is known the existing profile is kept and state stays 300.
                        if ( !isVpnJsonHashKnown () )
                        {
                            logger.d ( "vpn name " + profileName + " update" );
                            // The old profile is removed first because the new one is created
                            // under the same name.
                            Vpn.gm.removeVpnProfile ( profileName );
                            state = Vpn.gm.createVpnProfile ( Vpn.objectJson );
                            logger.d ( "add profile " + state );
                            // Clears any slot holding the hash of the old profile string as
                            // returned by the policy. That slot only matches if the string equals
                            // JSON whose hash was stored earlier. A zeroed slot becomes free for
                            // the storing loop below, which takes the first slot that is zero or
                            // less.
                            for ( int i = 0 ; i < KernelService.hashListVpn.length ; i++ )
                            {
                                if ( KernelService.hashListVpn[i] == s.hashCode () )
                                {
                                    KernelService.hashListVpn[i] = 0;
                                }
                            }

                            try
                            {
                                // Each digest() call completes and resets the MessageDigest, so
                                // one instance serves both certificates. The certificate is handed
                                // to the policy as the bytes of its Base64 text, while the
                                // inventory digest is taken over the decoded bytes.
                                MessageDigest digest = MessageDigest.getInstance ( "SHA-1" );

                                // An empty string means no CA certificate was supplied for this
                                // profile.
                                if ( !Vpn.caCertVpn.equals ( "" ) )
                                {
                                    Vpn.gm.setCACertificate ( getNameProfile ( Vpn.objectJson ) , Vpn.caCertVpn.getBytes () );
                                    setInventoryCert ( Vpn.caCertVpnId , Base64.encodeBytes ( digest.digest ( Base64.decode ( Vpn.caCertVpn ) ) ) );
                                }

                                if ( !Vpn.userCertVpn.equals ( "" ) )
                                {
                                    Vpn.gm.setUserCertificate ( getNameProfile ( Vpn.objectJson ) , Vpn.userCertVpn.getBytes () , Vpn.passUserCertVpn );
                                    setInventoryCert ( Vpn.userCertVpnId , Base64.encodeBytes ( digest.digest ( Base64.decode ( Vpn.userCertVpn ) ) ) );
                                }
                            }
                            catch ( NoSuchAlgorithmException e )
                            {
                                logger.e ( "NoSuchAlgorithmException " + e.getMessage () );
                            }
                            catch ( IOException e )
                            {
                                logger.e ( "IOException " + e.getMessage () );
                            }
                        }
                    }
                }
                // No profile name matched, so the profile is created and its certificates
                // installed as a new profile.
                if ( !exist )
                {
                    state = Vpn.gm.createVpnProfile ( Vpn.objectJson );
                    logger.d ( "add profile " + state );

                    try
                    {
                        MessageDigest digest = MessageDigest.getInstance ( "SHA-1" );

                        if ( !Vpn.caCertVpn.equals ( "" ) )
                        {
                            Vpn.gm.setCACertificate ( getNameProfile ( Vpn.objectJson ) , Vpn.caCertVpn.getBytes () );
                            setInventoryCert ( Vpn.caCertVpnId , Base64.encodeBytes ( digest.digest ( Base64.decode ( Vpn.caCertVpn ) ) ) );
                        }

                        if ( !Vpn.userCertVpn.equals ( "" ) )
                        {
                            Vpn.gm.setUserCertificate ( getNameProfile ( Vpn.objectJson ) , Vpn.userCertVpn.getBytes () , Vpn.passUserCertVpn );
                            setInventoryCert ( Vpn.userCertVpnId , Base64.encodeBytes ( digest.digest ( Base64.decode ( Vpn.userCertVpn ) ) ) );
                        }
                    }
                    catch ( NoSuchAlgorithmException e )
                    {
                        logger.e ( "NoSuchAlgorithmException " + e.getMessage () );
                    }
                    catch ( IOException e )
                    {
                        logger.e ( "IOException " + e.getMessage () );
                    }
                }
            }
            // State 0 from createVpnProfile is reported with status 0, and the JSON hash is stored
            // in the first slot that is zero or negative.
            if ( state == 0 )
            {
                for ( int i = 0 ; i < KernelService.hashListVpn.length ; i++ )
                {
                    // Slots zeroed above count as free. If no slot is zero or less, the hash is
                    // not stored and the profile is treated as new on the next broadcast.
                    if ( KernelService.hashListVpn[i] <= 0 )
                    {
                        KernelService.hashListVpn[i] = Vpn.objectJson.hashCode ();
                        break;
                    }
                }
                new Response ( KernelService.shtp , ServicesEnumeration.XML_CONFIG , 0 , Vpn.refVpn , true );
            }
            // Any nonzero result from createVpnProfile is reported with status 1.
            if ( state != 0 && state != 300 )
            {
                new Response ( KernelService.shtp , ServicesEnumeration.XML_CONFIG , 1 , Vpn.refVpn , true );
            }
            if ( state == 300 )
            {
                new Response ( KernelService.shtp , ServicesEnumeration.XML_CONFIG , 0 , Vpn.refVpn , true );
            }
        }
    }

    static Logger logger = Logger.getLogger ( "samsungmdm.VPNBindReciever" );

    // Returns true when the current profile JSON hash is already known, remembering its slot.
    private boolean isVpnJsonHashKnown ()
    {
        int vpnHash = Vpn.objectJson.hashCode ();
        for ( int i = 0 ; i < KernelService.hashListVpn.length ; i++ )
        {
            if ( KernelService.hashListVpn[i] == vpnHash )
            {
                indexVpnHash = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Records a certificate under the VPN inventory type with the Base64 SHA-1 digest as its
     * signature value, using KernelService's context rather than the receiver's. checkCertRemove
     * is called for the same id before the new entry is added.
     */
    private void setInventoryCert ( String certId , String signCert )
    {
        CertificateInventoryEntry cie = new CertificateInventoryEntry ( CertificateInventoryEntry.CERT_SAMSUNG_VPN , certId , signCert );
        CertificateInventory.checkCertRemove ( KernelService.getContext () , certId );
        CertificateInventory.add ( KernelService.getContext () , cie );
    }

    // Extracts the value of the "profileName" field from the profile JSON text.
    private String getNameProfile ( String objectJson )
    {
        // For {"profileName":"corp","host":"x"} the first substring gives corp","host":"x"} and
        // cutting at the next quote gives corp. A space after the colon would stop the key from
        // matching.
        String sq ="\"profileName\":\"";
        String temps  = objectJson.substring ( objectJson.indexOf ( sq ) + sq.length () );
        return temps.substring ( 0 , temps.indexOf ( "\"" ) );
    }
}
