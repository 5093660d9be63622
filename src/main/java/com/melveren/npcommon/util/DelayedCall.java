package com.melveren.npcommon.util;

/**
 * Interface permetant de ré-exécuter un appel à une méthode ultérieurement
 */
public interface DelayedCall<T>
{
    /**
     * Runs the deferred call and returns its result.
     */
    public T call();
}
