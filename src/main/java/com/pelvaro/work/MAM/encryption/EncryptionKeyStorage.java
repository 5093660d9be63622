/*
 * Defines a store for the two encryption secrets of one container and package, with a readiness
 * check.
 */
package com.pelvaro.work.MAM.encryption;

public interface EncryptionKeyStorage
{
    boolean isReady();
    byte[][] retrieveSecrets(int containerId, String packagename);
    void storeSecrets(int containerId, String packagename, byte[] secret1, byte[] secret2);
    void eraseStoredSecrets(int containerId, String packagename, String path);
}
