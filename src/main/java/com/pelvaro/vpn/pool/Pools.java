/*
 * Static factories that build pools from a PoolableManager. ObjectPool nests finitePool inside
 * synchronizedPool so that several threads can share one bounded pool.
 */
package com.pelvaro.vpn.pool;

/**
 * 
 * Factory class to create different type of pools
 * 
 * 
 */
public class Pools {

    private Pools() {
    }

    public static <T extends Poolable<T>> Pool<T> finitePool(
            PoolableManager<T> manager, int limit) {
        return new FinitePool<T>(manager, limit);
    }

    /**
     * Builds a FinitePool with no limit argument, unlike finitePool.
     */
    public static <T extends Poolable<T>> Pool<T> simplePool(
            PoolableManager<T> manager) {
        return new FinitePool<T>(manager);
    }

    public static <T extends Poolable<T>> Pool<T> synchronizedPool(
            Pool<T> pool) {
        return new SynchronizedPool<T>(pool);
    }

    /**
     * Passes the extra object through to SynchronizedPool unchanged.
     */
    public static <T extends Poolable<T>> Pool<T> synchronizedPool(
            Pool<T> pool, Object advanced) {
        return new SynchronizedPool<T>(pool, advanced);
    }

}
