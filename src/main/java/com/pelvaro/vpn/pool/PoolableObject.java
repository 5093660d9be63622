package com.pelvaro.vpn.pool;

/**
 * 
 * Base class for all the Poolable objects, Any object which needs to be pooled
 * needs to extend this class.
 * 
 * 
 */
public class PoolableObject implements Poolable<PoolableObject>{
    // Shouldn't touch this in derived classes
    private boolean mIsPooled;
    // Shouldn't touch this in derived classes
    private PoolableObject mNext;

    Pool<PoolableObject> sPool = null;
    Object obj;
    /**
     * Used in wrapper mode: the pooled value sits in obj, and release() returns this wrapper to
     * the pool.
     */
    PoolableObject(Pool<PoolableObject> pool) {
        sPool = pool;
        obj = null;
    }

    public PoolableObject() {
    }

    /**
     * @hide Used by pool implementations.
     */
    public PoolableObject getNextPoolable() {
        return mNext;
    }

    /**
     * @hide Used by pool implementations.
     */
    public boolean isPooled() {
        return mIsPooled;
    }

    /**
     * Returns this object to its pool, if it belongs to one.
     */
    public void release() {
        // An object built with the public constructor and never given a pool makes release() a
        // no-op.
        if (sPool != null) {
            sPool.release(this);
        }
    }

    /**
     * @hide Used by pool implementations.
     */
    public void setNextPoolable(PoolableObject element) {
        mNext = element;
    }

    /**
     * Set by ObjectPool after create(), so that release() reaches the synchronized pool.
     */
    void setPool(Pool<PoolableObject> pool){
        sPool = pool;
    }
    
    /**
     * @hide Used by pool implementations.
     */
    public void setPooled(boolean isPooled) {
        mIsPooled = isPooled;
    }

    

}
