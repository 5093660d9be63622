/*
 * Asks the user, through an alert dialog on the UI thread, whether to trust a server certificate
 * that failed validation, and returns their answer as a boolean.
 * promptUserForCertificateChainTrust posts the dialog through the ActivitiesManager UI callback.
 * Every dialog exit path writes the shared m_bAccept field and then signals completion through the
 * runnable's callback. The method returns that field after runOnUiThread returns.
 * getCertErrorDialogMessageID picks the message text when the SSL error rules out accepting the
 * certificate.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.widget.Button;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.gui.CenteredAlertDialogView;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

/**
 * The Class CertificateValidator, implements {@link ValidateCertificateCallback}
 *
 */
public class CertificateValidator implements ValidateCertificateCallback {
    /**
     * The Logger object.
     */
    private static final Logger m_logger = Logger.getLogger(CertificateValidator.class);

    public static String X509CERTIFICATE_KEY = "X509Certificate";
    public static String RESULT_RECEIVER_KEY = "resutlReceiver";

    /**
     * The Member variable, m_bAccept, indicates whether the user accepted the
     * server certificate
     */
    private boolean m_bAccept = false;

    @Override
    public boolean promptUserForCertificateChainTrust(final SslCertificate sslServerCert, final int sslError) throws DeliveryServicesException
    {
        // Reset on each call so an acceptance from an earlier prompt cannot leak into this one,
        // since the field is shared across calls.
        m_bAccept = false;

        Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();

        // With no activity no dialog can be shown, so the method fails with
        // StatusErrorUserPromptForCertSelectionFailed rather than silently returning false.
        if (activity == null) {
            m_logger.e("promptUserForCertificateChainTrust can't work because m_handler is null.");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUserPromptForCertSelectionFailed);
        }
        try
        {
            ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable()
            {
                @Override
                public void run(IUIActivityCallback uiCallback, final IUIActivityThreadRunnableCallback callback)
                {
                     Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
                     if(activity != null)
                     {
                        Resources resources = activity.getResources();

                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        final AlertDialog viewCertDialog = builder.create();

                        viewCertDialog.setTitle(resources.getString(R.string.certNotTrustedDialogTitle));
                        viewCertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        // Only errors that isValidCertificate allows get an accept button. For
                        // example, SSL_UNTRUSTED leads to the generic message plus a positive
                        // button, while SSL_EXPIRED leads to certExpiredDialogMessage with only
                        // the reject and view buttons.
                        boolean bValidCert = CertificateUtility.isValidCertificate(sslError);
                        if(bValidCert)
                        {
                            viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity,
                                    R.string.certNotTrustedDialogMessage));

                            // Set positive button to accept cert and proceed
                            viewCertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                    resources.getString(R.string.certNotTrustedPositiveButton),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            m_bAccept = true;
                                            callback.notifyBackgroundThreadOnCompletion();
                                        }
                                    });
                        }
                        else
                        {
                            viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity,
                                    getCertErrorDialogMessageID(sslError, R.string.certNotTrustedDialogMessage)));
                        }

                        // Set negative button to not accept the cert and abort
                        viewCertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                resources.getString(R.string.certNotTrustedNegativeButton),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        m_bAccept = false;
                                        callback.notifyBackgroundThreadOnCompletion();
                                    }
                                });

                        // A cancel (for example the back key) counts as rejection. Without this
                        // listener, dismissing the dialog this way would never signal completion.
                        viewCertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //Send callback
                                m_bAccept = false;
                                callback.notifyBackgroundThreadOnCompletion();
                            }
                        });

                        // Set intermediate button to show the certificate
                        viewCertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.strViewCert),
                                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                        // The neutral button is registered with an empty listener so that it
                        // exists. In onShow its View click listener is replaced, because the
                        // default AlertDialog button handling dismisses the dialog. The
                        // replacement opens the certificate details on top while the trust prompt
                        // stays open.
                        viewCertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(DialogInterface dialogI)
                            {
                                // Replace the neutral button's handler so the dialog stays open
                                Button b = viewCertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                b.setOnClickListener(new View.OnClickListener()
                                {

                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The value true selects the partially secure icon in the
                                        // details dialog, matching a certificate that is not yet
                                        // trusted.
                                        AlertDialog certInfoAlertDialog = CertificateUtility.getSecurityInfoAlertDialog(activity, sslServerCert, true);
                                        certInfoAlertDialog.show();
                                    }
                                });
                            }
                        });

                        viewCertDialog.show();
                     }
                     else
                     {
                         callback.notifyBackgroundThreadOnCompletion();
                     }
                }
            });
        }
        catch (DeliveryServicesException dse)
        {
            // The failure is rethrown with the same fixed status as the missing-activity case, so
            // callers see one error for any prompt failure.
            dse.printStackTrace();
            m_logger.e("promptUserForCertificateChainTrust failed.");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUserPromptForCertSelectionFailed);
        }
        // The result is true only if the positive button's handler ran. Rejecting, cancelling or
        // the no-activity path all leave it false.
        return m_bAccept;
    }

    /**
     * Gets the cert error dialog message string id.
     * @param error the SSL error code
     * @param defaultMessageID the message id used when the error has no specific message
     * @return the message string id for the error
     */
    private int getCertErrorDialogMessageID(int error, int defaultMessageID) {
        // Only SSL_EXPIRED, SSL_NOTYETVALID and SSL_INVALID have their own messages, the same
        // three codes isValidCertificate rejects. Any other code, such as SSL_UNTRUSTED, returns
        // defaultMessageID unchanged.
        int errorMessageID = defaultMessageID;
        if(error == SslError.SSL_EXPIRED) {
            errorMessageID = R.string.certExpiredDialogMessage;
        }
        else if(error == SslError.SSL_NOTYETVALID)  {
            errorMessageID = R.string.certNoyYetValidDialogMessage;
        }
        else if(error == SslError.SSL_INVALID)  {
            errorMessageID = R.string.certEncodingErrorDialogMessage;
        }

        return errorMessageID;
    }
}
