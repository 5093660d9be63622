/*
 * Bundles the inputs for one RSATokenImportTask run. tokenSource decides whether tokenData is read
 * as a content URI string or as a CTF string. tokenPassword is converted with getBytes on both
 * paths, so it must be non-null.
 */
package com.pelvaro.work.rsa.softtoken.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.rsa.softtoken.asynctasks.RSATokenImportTask;

public class RSATokenImportTaskParams {
    /**
     * Used to create AndroidSecurIDLib and to resolve content URIs on the background thread.
     */
    public Context context;
    public RSATokenImportTask.TokenSource tokenSource;
    public String tokenData;
    public String tokenPassword;

    public RSATokenImportTaskParams(Context context, String tokenData, String tokenPassword, RSATokenImportTask.TokenSource tokenSource)
    {
        this.context = context;
        this.tokenData = tokenData;
        this.tokenPassword = tokenPassword;
        this.tokenSource = tokenSource;
    }
}
