/*
 * Runs connection tasks on a thread pool and tracks the futures made for CancellableTask
 * callables, so they can all be cancelled at shutdown. newTaskFor adds each such future to a
 * shared synchronized list, and afterExecute removes it when it finishes, logging the count both
 * times; other tasks are not tracked. shutdown cancels every tracked future with interruption,
 * then calls shutdownNow and waits up to five seconds for the threads to end.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.vpn.stackdriver.CancellableTask;
import com.pelvaro.worx.sdk.CtxLog;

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

class CancellingExecutor extends ThreadPoolExecutor  {

	/**
	 * Futures of CancellableTask callables that were submitted and have not finished running; each
	 * constructor sizes it to maximumPoolSize, which is only a capacity hint.
	 */
	private final List<Object> list;
	
    public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        list = Collections.synchronizedList(
                new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler);
        list = Collections.synchronizedList(
                new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
        list = Collections.synchronizedList(
                new ArrayList<Object>(maximumPoolSize));
	}

	public CancellingExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory,
			RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory, handler);
        list = Collections.synchronizedList(
                new ArrayList<Object>(maximumPoolSize));
	}

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most nThreads tasks run
     * at once and the rest wait in the queue.
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        return new CancellingExecutor(nThreads, nThreads,
                                      0L, TimeUnit.MILLISECONDS,
                                      new LinkedBlockingQueue<Runnable>());
      }
    
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // Locks the list so the removal and the logged size belong together; r is the same future
        // newTaskFor returned, so a tracked task is found here.
        synchronized(list){ 
        	if(list.remove(r)) { 
        		CtxLog.Detail("SocketTask", "Connection Count:" + Integer.toString(list.size()));
        	}
        }
    }
    
    @Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
         RunnableFuture<T> t;
         if (callable instanceof CancellableTask) {
              // A task is tracked from submission, so one still waiting in the queue is cancelled
              // at shutdown too.
              t = ((CancellableTask<T>)callable).newTask();
              synchronized(list) {
	              list.add(t);
	              CtxLog.Detail("SocketTask", "Connection Count:" + Integer.toString(list.size()));
              }
         } else {
              t = super.newTaskFor(callable);
         }
         return t;
    }

    @Override
    public void shutdown() {
    	CtxLog.Detail("SocketTask", "Start shutting down all connections");
    	synchronized(list) {
	        // Iterating a synchronized list needs the lock held; cancel(true) interrupts tasks
	        // that are already running.
	        for(int i = 0 ; i < list.size() ; i++) {
	        	 ((RunnableFuture<?>)list.get(i)).cancel(true);
	        }
        }
         shutdownNow();
         try {
			awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
         CtxLog.Detail("SocketTask", "Done shutting down all connections");
    }
    
}
