/*
 * Imports a token on a background thread. It first records the tokens already present. It then
 * imports from either a content URI, whose data is first copied to a cache file, or a CTF string.
 * Only when the import succeeds does it delete the recorded tokens. onPostExecute reports the
 * numeric result to the callback: 0 means success, and 1–11 map one-to-one to library exception
 * types.
 */
package com.pelvaro.work.rsa.softtoken.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvaro.work.rsa.softtoken.IRSATokenImportCallback;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.pelvaro.work.util.CtxIoUtils;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

public class RSATokenImportTask extends AsyncTask<RSATokenImportTaskParams, Void, Integer>
{
    /**
     * Chooses the import path in doInBackground and how tokenData is interpreted.
     */
    public enum TokenSource
    {
        TokenSourceHttpUri,
        TokenSourceContentUri,
    }

    /**
     * Called in onPostExecute; must be non-null, because both outcomes call it without a check.
     */
    IRSATokenImportCallback m_RSATokenImportCallback;

    public RSATokenImportTask (IRSATokenImportCallback RSATokenImportCallback)
    {
        m_RSATokenImportCallback = RSATokenImportCallback;
    }

    // Result is 0 on success, otherwise a failure reason code
    @Override
    protected final Integer doInBackground(RSATokenImportTaskParams... paramsArray)
    {
        // Stays 1 when tokenSource matches neither enum value (for example null), which reports a
        // failure.
        Integer ret = 1;
        // Only the first parameter object is used; any extra ones are ignored.
        RSATokenImportTaskParams params = paramsArray[0];

        // Taken before the import, so the later deletion covers only tokens that existed
        // beforehand.
        ArrayList<TokenMetadata> currenttokens = getCurrentTokens(params.context);

        if (params.tokenSource == TokenSource.TokenSourceContentUri)
        {
            ret = importRsaTokenFromContentUri(params.context, params.tokenData, params.tokenPassword);
        }
        else if(params.tokenSource == TokenSource.TokenSourceHttpUri)
        {
            ret = importRSATokenFromHttpUri(params.context, params.tokenData, params.tokenPassword);
        }

        if (ret == 0)
        {
            // Runs only after a successful import, so a failed import leaves the old tokens in
            // place; deleteTokens' result is discarded.
            deleteTokens(params.context, currenttokens);
        }

        return ret;
    }

    /**
     * Returns 0 on success, or 1–11 by exception type (10 also when the URI cannot be read). The
     * URI's content is copied to a private cache file, whose path the library imports; the copy is
     * deleted afterwards. tokenPassword must not be null.
     */
    private int importRsaTokenFromContentUri(Context context, String tokenData, String tokenPassword)
    {
        int rsaTaskResult = 0;
        File rsaFile = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            Uri rsaUri = Uri.parse(tokenData);
            // Created in the app's cache directory so that the library can import from a file
            // path.
            rsaFile = File.createTempFile("rsatoken", ".sdtid", context.getCacheDir());
            in = context.getContentResolver().openInputStream(rsaUri);
            out = new FileOutputStream(rsaFile);
            CtxIoUtils.copy(in, out);
            // Closed before the import so that all copied bytes are written to the file the
            // library reads.
            out.close();

            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            // String.getBytes uses the platform default charset.
            seclib.importTokenFromFile(rsaFile.getAbsolutePath(), tokenPassword.getBytes());
        }
        catch (InvalidParameterException ex)
        {
            rsaTaskResult = 1;
        }
        catch (DecryptFailException ex)
        {
            rsaTaskResult = 2;
        }
        catch (DeviceIDInaccessibleException ex)
        {
            rsaTaskResult = 3;
        }
        catch (InvalidDeviceBindingException ex)
        {
            rsaTaskResult = 4;
        }
        catch (WrongFormFactorException ex)
        {
            rsaTaskResult = 5;
        }
        catch (UnsupportedTokenFormatException ex)
        {
            rsaTaskResult = 6;
        }
        catch (ExpiredTokenException ex)
        {
            rsaTaskResult = 7;
        }
        catch (DatabaseException ex)
        {
            rsaTaskResult = 8;
        }
        catch (DatabaseFullException ex)
        {
            rsaTaskResult = 9;
        }
        catch (TokenImportFailureException ex)
        {
            rsaTaskResult = 10;
        }
        catch (SecurIDLibException ex)
        {
            rsaTaskResult = 11;
        }
        catch (IOException ex)
        {
            // A read or copy failure reports the same code as TokenImportFailureException.
            rsaTaskResult = 10;
        }
        finally
        {
            // closeQuietly tolerates null and already-closed streams, so this cleanup holds
            // wherever the try block stopped.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (rsaFile != null)
            {
                // The temp file is removed on success and on every caught failure.
                rsaFile.delete();
            }
        }

        return rsaTaskResult;
    }

    /**
     * Passes tokenData directly to the library as a CTF string. It uses the same 1–11 codes as the
     * content-URI path, but has no IOException case. tokenPassword must not be null.
     */
    private int importRSATokenFromHttpUri(Context context, String tokenData, String tokenPassword)
    {
        int rsaTaskResult = 0;
        try
        {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            seclib.importTokenFromCtf(tokenData.toString(), tokenPassword.getBytes());
        }
        catch (InvalidParameterException ex)
        {
            rsaTaskResult = 1;
        }
        catch (DecryptFailException ex)
        {
            rsaTaskResult = 2;
        }
        catch (DeviceIDInaccessibleException ex)
        {
            rsaTaskResult = 3;
        }
        catch (InvalidDeviceBindingException ex)
        {
            rsaTaskResult = 4;
        }
        catch (WrongFormFactorException ex)
        {
            rsaTaskResult = 5;
        }
        catch (UnsupportedTokenFormatException ex)
        {
            rsaTaskResult = 6;
        }
        catch (ExpiredTokenException ex)
        {
            rsaTaskResult = 7;
        }
        catch (DatabaseException ex)
        {
            rsaTaskResult = 8;
        }
        catch (DatabaseFullException ex)
        {
            rsaTaskResult = 9;
        }
        catch (TokenImportFailureException ex)
        {
            rsaTaskResult = 10;
        }
        catch (SecurIDLibException ex)
        {
            // Catches any library error not matched above; it must stay after the more specific
            // catches.
            rsaTaskResult = 11;
        }

        return rsaTaskResult;
    }

    @Override
    protected final void onPostExecute(Integer result)
    {
        // Runs on the main thread, so the callback may update the UI.
        if (result == 0)
        {
            m_RSATokenImportCallback.onTokenImportSuccess();
        }
        else
        {
            m_RSATokenImportCallback.onTokenImportFailure(result);
        }
    }

    /**
     * Never returns null: a library error is logged and yields an empty list, which makes the
     * later deletion a no-op.
     */
    private ArrayList<TokenMetadata> getCurrentTokens(Context context)
    {
        ArrayList<TokenMetadata> tokenlist = null;

        try
        {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            tokenlist = Collections.list(seclib.getTokenList());
        }
        catch (SecurIDLibException securIDException)
        {
            securIDException.printStackTrace();
        }

        if (tokenlist == null)
        {
            tokenlist = new ArrayList<TokenMetadata>();
        }

        return tokenlist;
    }

    /**
     * Deletes in list order and stops at the first library error, leaving the remaining tokens. It
     * returns true only if every deletion succeeded; an empty list also returns true.
     */
    private boolean deleteTokens(Context context, ArrayList<TokenMetadata> tokenenumlist)
    {
        boolean bresult = false;
        try
        {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);

            for (TokenMetadata tokenData : tokenenumlist)
            {
                seclib.deleteToken(tokenData.getSerialNumber());
            }
            bresult = true;
        }
        catch (SecurIDLibException e)
        {
            e.printStackTrace();
        }

        return bresult;
    }
}
