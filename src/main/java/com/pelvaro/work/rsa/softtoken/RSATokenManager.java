/*
 * Wraps AndroidSecurIDLib for the token list. The constructor takes a snapshot of the list once.
 * Every getter reads only the first entry of that snapshot, or returns the localized "no token
 * found" text when the snapshot is empty. deleteToken removes that first token from the library
 * but leaves the snapshot as it was, so create a new instance to see later imports or deletions.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.Collections;

public class RSATokenManager
{
    private AndroidSecurIDLib m_lib = null;
    private ArrayList<TokenMetadata> m_tokenList = null;
    Context m_context = null;
    Resources m_resources = null;
    private static final int TOKEN_INDEX = 0;
    /**
     * Static, so it is shared across instances and overwritten by each constructor call with the
     * string for that context's resources.
     */
    private static String m_strTokenNotFound;

    public RSATokenManager(Context context) throws InvalidParameterException, SecurIDLibException
    {
        m_context = context;
        m_resources = context.getResources();
        m_strTokenNotFound = m_resources.getString(R.string.strRSANoTokenFound);
        m_lib = new AndroidSecurIDLib(context);
        // Copies the library's Enumeration into a list once; later changes in the library are not
        // reflected here.
        m_tokenList = Collections.list(m_lib.getTokenList());
    }

    public boolean isTokenInstalled()
    {
        // True only when the snapshot holds at least one token.
        return (m_tokenList != null && m_lib != null && m_tokenList.size() > 0);
    }

    public String getSerialNumber()
    {
        String serialNumber = m_strTokenNotFound;
        if (isTokenInstalled())
        {
            TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
            serialNumber = tokenData.getSerialNumber();
        }
        return serialNumber;
    }

    public String getExpiryDateString()
    {
        String expiryDate = m_strTokenNotFound;
        if (isTokenInstalled())
        {
            TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
            // Formats the expiration value as a date only, with no time, using the context's
            // locale.
            expiryDate = DateUtils.formatDateTime(m_context, tokenData.getExpirationDate(), DateUtils.FORMAT_SHOW_DATE);
        }
        return expiryDate;
    }

    /**
     * Does nothing when no token is installed; otherwise the library's exceptions propagate to the
     * caller.
     */
    public void deleteToken() throws DatabaseException, TokenNotFoundException, InvalidParameterException, SecurIDLibException
    {
        if (isTokenInstalled())
        {
            TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
            String serialNumber = tokenData.getSerialNumber();
            m_lib.deleteToken(serialNumber);
        }
    }
}
