package com.pelvaro.vpn.pool;

/**
 * 
 * Main class to interact with pool
 * 
 * 
 * 
 */
public abstract class ObjectPool<T> {

    /**
     * Synchronized wrapper around a finite pool. Pooled objects are handed this wrapper, so their
     * release() also goes through the lock.
     */
    private final Pool<PoolableObject> sPool;
    private final boolean objectsArePoolable;
    private final int poolLimit;

    public ObjectPool(int limit, boolean poolable) {
        objectsArePoolable = poolable;
        poolLimit = limit;
        sPool = Pools.synchronizedPool( // synchronize as pool is going to be accessed by differnt threads
                Pools.<PoolableObject> finitePool( // simple pool with limited size
                new PoolableManager<PoolableObject>() {

                    public PoolableObject newInstance() {
                        PoolableObject po = null;
                        // With poolable true, create() returns the pooled object itself. Otherwise
                        // the result of create() is held in obj of a new wrapper.
                        if (objectsArePoolable) {
                            po = create();
                            // sPool is read from the enclosing instance when this runs, not when
                            // the manager is built.
                            po.setPool(sPool);
                        } else {
                            po = new PoolableObject(sPool);
                            po.obj = create();
                        }
                        return po;
                    }

                    public void onAcquired(PoolableObject element) {
                        onAcquire(element);
                    }

                    public void onReleased(PoolableObject element) {
                        onRelease(element);
                    }
                }, poolLimit));
    }
    
    public T acquire(){
        PoolableObject po = sPool.acquire();
        return objectsArePoolable ? (T) po : (T) po.obj;
    }
    
    public abstract PoolableObject create();
    public abstract void onRelease(PoolableObject po);
    public abstract void onAcquire(PoolableObject po);
}
