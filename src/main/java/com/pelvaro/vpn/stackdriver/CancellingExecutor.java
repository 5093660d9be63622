/*
 * Extends the standard thread pool so that futures built from CancellableTask callables are kept
 * in a synchronized list while they exist, which lets shutdown cancel each one before stopping the
 * pool. newTaskFor adds such a future, afterExecute removes it once it has run, and both log the
 * current count. Other callables get the ordinary future and are not tracked.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CancellingExecutor extends ThreadPoolExecutor {
	/**
	 * Holds the futures made from CancellableTask callables; the maximum pool size is only a
	 * starting capacity, and every compound access locks the list itself.
	 */
	private final List<Object> list;
	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler);
		list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
		list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
			RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory, handler);
		list = Collections.synchronizedList(new ArrayList<Object>(maximumPoolSize));
	}

	/**
	 * Core and maximum size are both number and idle threads never time out, while the unbounded
	 * queue makes extra tasks wait instead of being rejected.
	 */
	public static ExecutorService newFixedThreadPool(int number){
		return new CancellingExecutor(number, number, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// When a task has finished, remove it from the list.
		synchronized (list) {
			// remove returns false for runnables that were never tracked, so only tracked tasks
			// change the logged count.
			if(list.remove(r)){
				Log.d("SocketTask", "Connection Count:"+Integer.toString(list.size()));
			}
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		RunnableFuture<T> future = null;
		if(callable instanceof CancellableTask<?>){
			// The callable builds its own future, and the pool later runs that same object and
			// passes it to afterExecute, which is how removal finds it.
			future = ((CancellableTask<T>)callable).newTask();
			synchronized (list) {
				// On every new task, add it to the list
				list.add(future);
				Log.d("SocketTask", "Connection Count:"+Integer.toString(list.size()));
			}
		}else{
			future = super.newTaskFor(callable);
		}
		return future;
	}

	@Override
	public void shutdown() {
		Log.d("SocketTask", "Start shutting down all connections");
		synchronized (list) {
			// Each tracked future is cancelled with interruption before shutdownNow. The call then
			// waits at most five seconds for the pool to finish, and an interrupt during that wait
			// is swallowed so shutdown still returns.
			for(int i = 0; i<list.size();i++){
                RunnableFuture<?> task = (RunnableFuture<?>)list.get(i);
				task.cancel(true);
			}
		}
		this.shutdownNow();
		try {
			this.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			/*ignore exception*/
		}
		Log.d("SocketTask", "Done shutting down all connections");
	}
}
