/*
 * Gathers the extra input an access gateway requests during RSA authentication: a next tokencode,
 * a new PIN, or a free-form line. The tokencode is generated through IRSAPasscodeGenerator when
 * storeRSASoftTokenGenerator has supplied a PIN and generator; otherwise CredentialsGatherer
 * dialogs ask the user. Each display method resets and returns the shared m_bResult flag and
 * leaves what it collected in fields, which callers read afterwards through the getters. The
 * new-PIN flow runs on the UI thread and writes m_bResult and m_newPin from there.
 */
package com.pelvaro.work.authmanager.accessgateway.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.CollectNewPin;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.gui.CenteredAlertDialogView;
import com.pelvaro.work.log.Logger;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.tellelin.avenger.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GatewayUserInputCallbackHandler
{
    /**
     * Regex character class used to split a gateway prompt into words on periods, commas and
     * spaces.
     */
    private static final String SEPARATORS = "[., ]";
    /**
     * A prompt counts as a next-tokencode request only when both words appear in it.
     */
    private static final List<CharSequence> WAIT_FOR_NEXT_TOKEN_KEYWORDS = Arrays.asList("change", "wait");

    /**
     * Null means no soft-token PIN is known, so tokencodes are requested through a dialog instead.
     */
    private String m_currentRSAPin = null;
    private String m_nextTokencode;
    private String m_userInputString;
    private char [] m_newPin;
    private boolean m_bResult;
    
    private IUIActivityCallback m_UIcallback;
    private IRSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    private Otp m_currentRSAOtp = null;
    
    private GatewayUserInterfaceUpdateCallback m_uiUpdateCallback;
    
    /**
     * Starts as user-cancelled; only a failed generateNextPassCode changes it, to
     * StatusAGRSAPasscodeError.
     */
    private AsyncTaskStatus m_agAuthTaskResult = AsyncTaskStatus.StatusUserCancelled;
    
    public GatewayUserInputCallbackHandler(IUIActivityCallback iUIActivityCallback)
    {
        m_UIcallback = iUIActivityCallback;
    }
    
    /**
     * Provides an interface to the RSA SecurID library, if it is available on the device.
     * @param rsaPinStr The user's RSA PIN 
     * @param rsaPasscodeGenerator The derived class that can be used to talk to the RSA library
     * @throws InvalidPinException
     * @throws InvalidPinLengthException
     * @throws InvalidParameterException
     * @throws ExpiredTokenException
     * @throws SecurIDLibException
     */
    public void storeRSASoftTokenGenerator(String rsaPinStr, IRSAPasscodeGenerator rsaPasscodeGenerator)
    throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, 
    ExpiredTokenException, SecurIDLibException
    {
        // Both values are stored before the check, so passing null for either one turns off the
        // automatic tokencode path.
        m_currentRSAPin = rsaPinStr;
        m_rsaPasscodeGenerator = rsaPasscodeGenerator;
        
        // If these parameters have null values, it means that the SDK is not used
        if((m_rsaPasscodeGenerator != null) && (m_currentRSAPin != null))
        {
            // Exceptions from the library reach the caller; the PIN and generator are already
            // stored, but m_currentRSAOtp keeps its earlier value.
            m_currentRSAOtp = m_rsaPasscodeGenerator.getOtp(m_currentRSAPin);
        }
    }
    
    private void storeRSAPin(String rsaPInStr)
    {
        m_currentRSAPin = rsaPInStr;
        
        // If these parameters have null values, it means that the SDK is not used
        if((m_rsaPasscodeGenerator != null) && (m_currentRSAPin != null))
        {
            try
            {
                // Unlike storeRSASoftTokenGenerator, failures here are only logged, and
                // m_currentRSAOtp keeps its previous value.
                m_currentRSAOtp = m_rsaPasscodeGenerator.getOtp(m_currentRSAPin);
            }
            catch (InvalidPinException e1)
            {
                Logger.getLogger("storeRSAPin").e("InvalidPinException");
            }
            catch (InvalidPinLengthException e1)
            {
                Logger.getLogger("storeRSAPin").e("InvalidPinLengthException");
            }
            catch (InvalidParameterException e1)
            {
                Logger.getLogger("storeRSAPin").e("InvalidParameterException");
            }
            catch (ExpiredTokenException e1)
            {
                Logger.getLogger("storeRSAPin").e("ExpiredTokenException");
            }
            catch (SecurIDLibException e1)
            {
                Logger.getLogger("storeRSAPin").e("SecurIDLibException");
            }
        }
    }
    
    public void setUiUpdateCallback(GatewayUserInterfaceUpdateCallback callback)
    {
        m_uiUpdateCallback = callback;
    }
    
    public AsyncTaskStatus getAuthTaskResult()
    {
        return m_agAuthTaskResult;
    }
    
    private void generateNextPassCode()
    {
        Logger.d("generateNextPassCode", "Enter");
        m_bResult = false;
        
        try
        {
            // Replaces the current OTP with the following one, so later calls keep moving forward
            // through the token's codes.
            m_currentRSAOtp = m_rsaPasscodeGenerator.getNextOtp(m_currentRSAPin);
            m_nextTokencode = m_currentRSAOtp.getOtp();
            
            if (m_rsaPasscodeGenerator.requiresPrefixPINtoPasscode())
            {
                // For example, PIN "1234" and tokencode "567890" give "1234567890".
                m_nextTokencode = m_currentRSAPin + m_nextTokencode;
            }
            
            Logger.d("generateNextPassCode", "Generated next tokencode");
            // Also stored as the single-line input, so getSingleLineUserInput returns the
            // generated code as well.
            m_userInputString = m_nextTokencode;
            m_bResult = true;
        }
        catch (InvalidPinException e1)
        {
            Logger.e("GenerateNextPassCodeTask", "InvalidPinException");
        }
        catch (InvalidPinLengthException e1)
        {
            Logger.e("GenerateNextPassCodeTask", "InvalidPinLengthException");
        }
        catch (InvalidParameterException e1)
        {
            Logger.e("GenerateNextPassCodeTask", "InvalidParameterException");
        }
        catch (ExpiredTokenException e1)
        {
            Logger.e("GenerateNextPassCodeTask", "ExpiredTokenException");
        }
        catch (SecurIDLibException e1)
        {
            Logger.e("GenerateNextPassCodeTask", "SecurIDLibException");
        }
        
        // Any library exception leaves m_bResult false, and the failure is recorded in the auth
        // task result.
        if (!m_bResult)
        {
            m_agAuthTaskResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
        }
    }
    
    private boolean handleRSANextTokenCode()
    {
        boolean ret = false;
        
        // If these parameters have null values, it means that the SDK is not used
        if((m_rsaPasscodeGenerator != null) && (m_currentRSAPin != null) && (m_currentRSAOtp != null))
        {
            generateNextPassCode();
            
            if(m_uiUpdateCallback != null)
            {
                if (null != m_UIcallback && m_UIcallback.getVisibleActivity() != null)
                {
                    Resources resource = m_UIcallback.getVisibleActivity().getResources();
                    // The wait notice appears only when an update callback and a visible activity
                    // both exist; it does not affect the return value.
                    m_uiUpdateCallback.showMessage(resource.getString(R.string.strPleaseWaitForNextTokenCode));
                }
            }
            
            // Returns true even if generation failed, so the caller skips the dialog; success or
            // failure is carried in m_bResult instead.
            ret = true;  // RSA SecurID SDK is used
        }
        return ret;
    }
    
    // User specifies the next tokencode
    public boolean displayNextTokencodeDialog()
    {
        return displayNextTokencodeDialog(R.string.nextTokencodeMessage);
    }
    
    public boolean displayPinChangedSuccessfullyNextTokencodeDialog()
    {
        return displayNextTokencodeDialog(R.string.nextTokencodeAfterPinChangeSuccessfulMessage);
    }
    
    private boolean displayNextTokencodeDialog(int captionId)
    {
        // On the SDK path, the value returned below is whatever generateNextPassCode left in
        // m_bResult.
        m_bResult = false;
        // Automatically handles the next tokencode with the SecurID SDK, if any
        // Otherwise, display a dialog to gather the input from the user
        if (!handleRSANextTokenCode())
        {
            CredentialsGatherer credentialGatherer = new CredentialsGatherer(m_UIcallback, R.string.nextTokencodeTitle);
            try
            {
                // A DeliveryServicesException from the gatherer is treated as no input: m_bResult
                // stays false and the previous tokencode is kept.
                m_nextTokencode = credentialGatherer.collectNextTokencode();
                m_bResult = true;
            }
            catch(DeliveryServicesException ex)
            {
                m_bResult = false;
            }
        }
        return m_bResult;
    }
    
    public boolean displayNewPinDialog()
    {
        m_bResult = false;

        // With no visible activity, or with one that is finishing, no prompt is shown and the
        // method returns false.
        if (null != m_UIcallback && m_UIcallback.getVisibleActivity() != null)
        {
            final Activity activity = m_UIcallback.getVisibleActivity();
            if (false == activity.isFinishing())
            {
                final Resources resource = activity.getResources();
                try
                {
                    // The value returned at the end is m_bResult as written inside this runnable.
                    // notifyBackgroundThreadOnCompletion is called only on success or on a
                    // gatherer exception; an error dialog instead restarts the prompt when its OK
                    // button is pressed.
                    m_UIcallback.runOnUiThread(new IUIActivityThreadRunnable() {

                        @Override
                        public void run(IUIActivityCallback c, IUIActivityThreadRunnableCallback cb)
                        {
                            displayNewPinDialog(cb);
                        }
                        
                        private void displayNonMatchingPinError(final IUIActivityThreadRunnableCallback cb)
                        {
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);

                            // Alert/Error message specifying that pins don't match
                            b.setTitle(resource.getString(R.string.pinsDontMatchTitle));
                            b.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity, R.string.pinsDontMatchMessage));

                            b.setIcon(android.R.drawable.ic_dialog_alert);  // error sign

                            b.setPositiveButton(resource.getString(R.string.strOk),new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    displayNewPinDialog(cb);
                                }
                            });

                            b.show();
                        }
                        
                        private void displayPinLengthError(final IUIActivityThreadRunnableCallback cb)
                        {
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);

                            // Alert/Error message specifying that the pin length is invalid
                            b.setTitle(resource.getString(R.string.enterNewPinDlgTitle));
                            b.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity, R.string.strRSAInvalidPinLengthErr));

                            b.setIcon(android.R.drawable.ic_dialog_alert);  // error sign

                            b.setPositiveButton(resource.getString(R.string.strOk),new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    displayNewPinDialog(cb);
                                }
                            });

                            b.show();
                        }
                        
                        private void displayNewPinDialog(final IUIActivityThreadRunnableCallback cb)
                        {
                            m_bResult = false;
                            CredentialsGatherer credentialGatherer = new CredentialsGatherer(m_UIcallback, R.string.enterNewPinDlgTitle);
                            try
                            {
                                CollectNewPin userInput = credentialGatherer.collectNewPin();
                                boolean bPinsMatch = Arrays.equals(userInput.newPin, userInput.newPin2);

                                // Matching entries are accepted only with a length from 4 to 8;
                                // for example, 3 or 9 characters bring up the length error and a
                                // new prompt.
                                if(bPinsMatch)
                                {
                                    // Pins are valid?
                                    if((userInput.newPin.length < 4) || userInput.newPin.length > 8)
                                    {
                                        // Pins are not valid
                                        displayPinLengthError(cb);
                                    }
                                    else
                                    {
                                        // A copy is kept because both input arrays are zeroed just
                                        // below; getNewPin later hands it out and clears it.
                                        m_newPin = userInput.newPin.clone();
                                        // Fetches a fresh OTP with the new PIN so that later
                                        // tokencode generation uses it; failures are only logged.
                                        storeRSAPin(new String(m_newPin));
                                        Arrays.fill(userInput.newPin2, (char)0);
                                        Arrays.fill(userInput.newPin, (char)0);
                                        m_bResult = true;
                                        
                                        cb.notifyBackgroundThreadOnCompletion();
                                    }
                                }
                                else
                                {
                                    // Pins don't match
                                    displayNonMatchingPinError(cb);
                                }
                            }
                            catch(DeliveryServicesException ex)
                            {
                                // Gatherer failure ends the flow with false and still notifies, so
                                // the waiting side is released.
                                m_bResult = false;
                                cb.notifyBackgroundThreadOnCompletion();
                            }
                        }
                    });
                }
                catch(DeliveryServicesException ex)
                {
                    m_bResult = false;
                }
            }
        }
        return m_bResult;
    }
    
    protected boolean isAgeePromptForNextToken(String gatewayInputRequest)
    {
        boolean bRet = false;
        // A null request throws NullPointerException, which is caught, so the method returns
        // false.
        try
        {
            // For example, "Please wait, then change PIN." lowercases and splits into words
            // including "wait" and "change", so the method returns true.
            String[] caption = gatewayInputRequest.toLowerCase(Locale.getDefault()).split(SEPARATORS);
            bRet = Arrays.asList(caption).containsAll(WAIT_FOR_NEXT_TOKEN_KEYWORDS);
        }
        catch(NullPointerException npe)
        {
        }
        return bRet;
    }
    
    // User specifies a single line of input
    public boolean displaySingleUserInputDialog(String caption)
    {
        m_bResult = false;
        
        CredentialsGatherer credentialGatherer = new CredentialsGatherer(m_UIcallback, R.string.inputRequired);
        try
        {
            // On a gatherer exception, m_bResult stays false and the previous input string is
            // kept.
            m_userInputString = credentialGatherer.collectSingleLineInput(caption);
            m_bResult = true;
        }
        catch(DeliveryServicesException ex)
        {
            m_bResult = false;
        }

        return m_bResult;
    }
    
    public String getNextTokencode()
    {
        return m_nextTokencode;
    }
    
    public char [] getNewPin()
    {
        // Requires a successful new-PIN flow first, because m_newPin is null until then; the field
        // is zeroed after copying, so a second call returns only zero characters.
        char [] pin = m_newPin.clone();
        Arrays.fill(m_newPin, (char)0);  // Clear from app's heap
        return pin;
    }
    
    public String getSingleLineUserInput()
    {
        // May hold a generated tokencode instead of typed text, because generateNextPassCode also
        // writes this field.
        return m_userInputString;
    }
}
