// Stand-in for the Samsung Knox SDK (device firmware): IntegrityResultSubscriber.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

public abstract class IntegrityResultSubscriber {
    public abstract void onSuccess(int i);
    public abstract void onError(int i, int i1, String s, int i2);
    public abstract void onProgress(int i, int i1);
    public abstract void onReady();
    public abstract void onViolation(int i, int i1, String s, byte[] bytes, byte[] bytes1, int i2);
    public abstract void onTimaViolation(String s);
    public abstract void onRuntimeViolation(String s, String s1);
}
