package com.pelvaro.work.certificatehandling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.tellelin.avenger.R;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The Class CertificateUtility contains all the utility methods helpful in certificate handling
 */
public class CertificateUtility
{
    /**
     * Gets the security info dialog.
     *
     * @param activityContext the context for the activity from which this dialog is triggered.
     * @param issuedToCommonName the issued to common name.
     * @param issuedToOrganization the issued to organization.
     * @param issuedToOrganizationalUnit the issued to organizational unit.
     * @param issuedByCommonName the issued by common name.
     * @param issuedByOrganization the issued by organization.
     * @param issuedByOrganizationalUnit the issued by organizational unit.
     * @param issuedOn the issued on.
     * @param expiresOn the expires on.
     * @return the security info dialog
     */
    public static View getSecurityInfoDialog(Context activityContext, String issuedToCommonName, String issuedToOrganization,
            String issuedToOrganizationalUnit, String issuedByCommonName, String issuedByOrganization,
            String issuedByOrganizationalUnit, String issuedOn, String expiresOn) {
        // Builds the certificate details view that getSecurityInfoAlertDialog passes to setView.
        // Each string is shown as given.
        LayoutInflater factory = null;
        factory = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because it is attached later through the dialog's
        // setView.
        View securityInfoDialogView = factory.inflate(R.layout.securitycertinfo, null);
        TextView tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedTo_commonName));
        tv.setText(issuedToCommonName);
        tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedTo_organization));
        tv.setText(issuedToOrganization);
        tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedTo_organizationalUnit));
        tv.setText(issuedToOrganizationalUnit);

        tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedBy_commonName));
        tv.setText(issuedByCommonName);
        tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedBy_organization));
        tv.setText(issuedByOrganization);
        tv = ((TextView) securityInfoDialogView.findViewById(R.id.issuedBy_organizationalUnit));
        tv.setText(issuedByOrganizationalUnit);

        tv = ((TextView) securityInfoDialogView.findViewById(R.id.validity_issuedOn));
        tv.setText(issuedOn);
        tv = ((TextView) securityInfoDialogView.findViewById(R.id.validity_expiresOn));
        tv.setText(expiresOn);

        return securityInfoDialogView;
    }

    /**
     * Gets the security info alert dialog.
     *
     * @param activityContext the context for the activity from which this dialog is triggered.
     * @param sslCert the ssl cert
     * @param bPartiallySecure the b partaillySecure
     * @return the security info alert dialog
     */
    public static AlertDialog getSecurityInfoAlertDialog(Context activityContext, SslCertificate sslCert, boolean bPartiallySecure)
    {
        CertificateInfo info = new CertificateInfo(sslCert);
        return getSecurityInfoAlertDialog(activityContext, info, bPartiallySecure);
    }

    /**
     * Gets the security info alert dialog.
     *
     * @param activityContext the context for the activity from which this dialog is triggered.
     * @param sslCert the ssl cert
     * @param bPartiallySecure the b partaillySecure
     * @return the security info alert dialog
     */
    public static AlertDialog getSecurityInfoAlertDialog(Context activityContext, X509Certificate sslCert, boolean bPartiallySecure)
    {
        CertificateInfo info = new CertificateInfo(sslCert);
        return getSecurityInfoAlertDialog(activityContext, info, bPartiallySecure);
    }

    /**
     * Gets the security info alert dialog.
     *
     * @param activityContext the context for the activity from which this dialog is triggered.
     * @param info the info
     * @param bPartiallySecure the b partaillySecure
     * @return the security info alert dialog
     */
    public static AlertDialog getSecurityInfoAlertDialog(Context activityContext, CertificateInfo info, boolean bPartiallySecure)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        AlertDialog securityDialog = builder.create();
        Resources resources = activityContext.getResources();
        securityDialog.setTitle(resources.getString(R.string.strSecurityCert));
        securityDialog.setView(getSecurityInfoDialog(activityContext, info.issuedToCommonName, info.issuedToOrganization,
                info.issuedToOrganizationalUnit, info.issuedByCommonName, info.issuedByOrganization,
                info.issuedByOrganizationalUnit, info.issuedOn, info.expiresOn));
        // The flag only selects the icon. The fields shown are the same either way.
        if(bPartiallySecure)
            securityDialog.setIcon(R.drawable.ic_dialog_browser_certificate_partially_secure);
        else
            securityDialog.setIcon(R.drawable.ic_dialog_browser_certificate_secure);

            securityDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.strOk),
                new DialogInterface.OnClickListener() {
                    // The listener is empty because an AlertDialog button dismisses the dialog
                    // after its listener runs, so OK only closes it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return securityDialog;
    }

    /**
     * Checks if is known ssl exception.
     *
     * @param exceptionToHandle the exception to handle
     * @return true if the exception is of known type, false otherwise
     */
    public static boolean isKnownSSLException(Exception exceptionToHandle)
    {
        boolean bKnownSSLException = false;
        // This checks the exception's own type, with one exception: an IOException counts only
        // when its direct cause is a CertificateException.
        if(exceptionToHandle instanceof SSLException)
            bKnownSSLException = true;
        else if(exceptionToHandle instanceof SSLProtocolException)
            bKnownSSLException = true;
        else if(exceptionToHandle instanceof CitrixSSLException)
            bKnownSSLException = true;
        else if(exceptionToHandle instanceof IOException
                && (exceptionToHandle.getCause() != null)
                && (exceptionToHandle.getCause() instanceof CertificateException))
            bKnownSSLException = true;
        return bKnownSSLException;
    }

    /**
     * Checks if the given exception is one of the certificate check exceptions thrown by
     * Citrix components.
     *
     * @param exceptionToHandle the exception to handle.
     * @return true, if the given exception is one of those exceptions listed for certificate check,
     *         false otherwise.
     */
    public static boolean isCtxCertificateCheckException(Exception exceptionToHandle) {
        // Only the exception and its direct cause are inspected, never deeper causes. A
        // CertificateMismatchException counts only as a cause, not as the exception itself. A null
        // argument throws a NullPointerException.
        boolean bCtxCertificateCheckException = false;
        if((exceptionToHandle instanceof CertificateRejectedByUserException)
                || (exceptionToHandle.getCause() instanceof CertificateRejectedByUserException))
            bCtxCertificateCheckException = true;
        else if ((exceptionToHandle instanceof CertificateHostNameMismatchException)
                || (exceptionToHandle.getCause() instanceof CertificateHostNameMismatchException) ) {
            bCtxCertificateCheckException = true;
        }
        else if(exceptionToHandle instanceof CitrixSSLException
                && exceptionToHandle.getCause() != null
                && (exceptionToHandle.getCause() instanceof CertificateHostNameMismatchException
                || exceptionToHandle.getCause() instanceof CertificateRejectedByUserException))
            bCtxCertificateCheckException = true;
        else if (exceptionToHandle.getCause() != null && exceptionToHandle.getCause() instanceof CertificateMismatchException)
            bCtxCertificateCheckException = true;
        return bCtxCertificateCheckException;
    }

    /**
     *
     * @param error the SSL error code.
     * @return true is the certificate is valid and error is useful for UI else false.
     */
    public static boolean isValidCertificate(int error) {
        // Only expiry, not-yet-valid and invalid encoding make the certificate itself bad. Any
        // other code, such as SSL_UNTRUSTED, counts as valid, and the user may then be offered the
        // choice to accept it.
        boolean bValidCertificate = false;
        if ((error != SslError.SSL_NOTYETVALID)
                && (error != SslError.SSL_EXPIRED)
                && (error != SslError.SSL_INVALID)) {
            bValidCertificate = true;
        }
        return bValidCertificate;
    }

    /**
     * Gets the ssl error for the given certificate chain.
     * Note: For now it will check if certificate in the chain have expired or
     * not valid yet and sets the variable sslError.
     *
     * @param certChain the cert chain.
     * @return the ssl error for the given certificate chain
     */
    public static int getSSLError(X509Certificate[] certChain) {
        // Stays SSL_UNTRUSTED when every certificate passes, including for an empty chain. Each
        // certificate is checked, and a later failure overwrites an earlier one, so the last
        // failing certificate decides the result.
        int sslError = SslError.SSL_UNTRUSTED;
        for (X509Certificate x509Certificate : certChain) {
            try {
                x509Certificate.checkValidity();
                // getEncoded is called only so that an encoding failure is reported as
                // SSL_INVALID.
                x509Certificate.getEncoded();
            } catch (CertificateExpiredException e) {
                sslError = SslError.SSL_EXPIRED;
            } catch (CertificateNotYetValidException e) {
                sslError = SslError.SSL_NOTYETVALID;
            } catch (CertificateEncodingException e) {
                sslError = SslError.SSL_INVALID;
            }
        }
        return sslError;
    }

    /**
     * Clears cached user accepted certificate list .
     */
    public static void clearCachedCerts() {
        UserAcceptedCertsCache cache = null;
        try {
            cache = AcceptUserSelectedCertsTrustManager.getInstance().getUserAcceptedCertsCache();
            cache.clear();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        // This runs even when the in-memory cache could not be reached, so the stored chain is
        // cleared either way.
        CertificateSecretVaultHelper.removeCertChainFromSecretVault();
    }
}
