/*
 * Callable that builds its own RunnableFuture for an executor to run.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

interface CancellableTask<T> extends Callable<T> {
	public RunnableFuture<T> newTask();
}
