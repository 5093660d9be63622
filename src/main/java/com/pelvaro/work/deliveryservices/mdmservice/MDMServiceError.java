/*
 * Extracts the code and description from an MDM service XML error document and translates the
 * numeric code into an AsyncTaskStatus. The static parser builds an instance from the text of the
 * first //error/code and //error/description nodes. getStatus passes the stored code through a
 * fixed table and returns the caller's default for codes the table does not single out.
 * canIgnoreErrorAndContine reports whether a status is one of the two it accepts.
 */
package com.pelvaro.work.deliveryservices.mdmservice;

import android.text.TextUtils;

import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class MDMServiceError
{
    private static final String CODE_EXP = "//error/code";
    private static final String DESCRIPTION_EXP = "//error/description";

    private int m_errorCode;
    private String m_errorString;

    public static MDMServiceError getMDMErrorFromDocument(Document doc) throws XPathExpressionException
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // A string-typed XPath yields the text of the first matching node, or an empty string when
        // there is none, so a missing element never yields null.
        String errorCode = (String) xpath.evaluate(CODE_EXP, doc, XPathConstants.STRING);
        String errorDesc = (String) xpath.evaluate(DESCRIPTION_EXP, doc, XPathConstants.STRING);
        // -1 stands for no usable code; it matches no case below, so getStatus then returns the
        // caller's default.
        int errCode = -1;
        try
        {
            // parseInt rejects surrounding whitespace, so a code written as " 915" stays -1 and
            // loses its mapping.
            errCode = Integer.parseInt(errorCode);
            Logger.e(MDMServiceError.class.getSimpleName(), "Error Code : " + errorCode);
        }
        catch (NumberFormatException nfe)
        {
            // Do Nothing
        }
        if (!TextUtils.isEmpty(errorDesc))
        {
            Logger.e(MDMServiceError.class.getSimpleName(), "Description : " +  errorDesc );
        }
        // A missing description is stored as an empty string.
        return new MDMServiceError(errCode, errorDesc);
    }

    public MDMServiceError(int errorCode, String errorString)
    {
        setErrorCode(errorCode);
        setErrorString(errorString);
    }

    public int getErrorCode()
    {
        return this.m_errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.m_errorCode = errorCode;
    }

    public String getErrorString()
    {
        return this.m_errorString;
    }

    public void setErrorString(String errorString)
    {
        this.m_errorString = errorString;
    }

    public AsyncTaskStatus getStatus(AsyncTaskStatus defaultStatus)
    {
        return getAsyncTaskStatus(m_errorCode, defaultStatus);
    }
    
    /**
     * True for the statuses that codes 212, 914 and 915 map to through getStatus.
     */
    public static boolean canIgnoreErrorAndContine(AsyncTaskStatus status)
    {
        if( status == AsyncTaskStatus.StatusApplicationRemoved ||
             status == AsyncTaskStatus.StatusErrorResourceDisabled )
        {
            return true;
        
        }
        return false;
    }
    
    
    private static AsyncTaskStatus getAsyncTaskStatus(int errorCode, AsyncTaskStatus defaultStatus)
    {
        switch (errorCode)
        {
        // Example: code 914 gives StatusApplicationRemoved whatever default is passed in.
        case 212:
        case 914:
            return AsyncTaskStatus.StatusApplicationRemoved;
        case 915:
            return AsyncTaskStatus.StatusErrorResourceDisabled;
        case 901:
        case 902:
        case 903:
        case 904:
            // These listed codes return the default, the same as any unlisted code such as -1.
            return defaultStatus;
        case 905:
            return AsyncTaskStatus.StatusMDMNotConfiguredError;
        case 906:
            return defaultStatus;
        case 907:
            return AsyncTaskStatus.StatusErrorDeviceStatusLocked;
        case 908:
            return AsyncTaskStatus.StatusErrorDeviceStatusWiped;
        case 909:
            return AsyncTaskStatus.StatusMDMEnrollmentRequired;
        case 910:
            return AsyncTaskStatus.StatusMDMErrorNoDeviceRegistrationAtAppC;
        case 911:
        case 912:
        case 913:
            return defaultStatus;
        case 916:
        case 917:
        case 918:
            return defaultStatus;
        }

        return defaultStatus;

    }
}
