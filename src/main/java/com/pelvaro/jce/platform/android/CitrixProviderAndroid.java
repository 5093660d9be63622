/*
 * Android subclass of CitrixProvider; its constructor only passes false to the superclass.
 */
package com.pelvaro.jce.platform.android;

import com.pelvaro.jce.CitrixProvider;

public final class CitrixProviderAndroid extends CitrixProvider
{
    public CitrixProviderAndroid()
    {
        super(false);
    }
}
