/*
 * A single-input, single-output stage. A worker thread takes each command from a bounded queue,
 * clears its outport marks, passes it to process, and forwards a result marked for port 1 to the
 * attached stage. Anything it can't forward is released. Callables given to processTask run on a
 * task pool, where a drain loop collects their results in completion order and forwards them the
 * same way. Subclasses override process; activate starts the threads and shutDown interrupts both
 * pools.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SISOCommandProcessor extends SingleOutputPushStage implements PushStage {
    /**
     * Protected so the dual-input subclass can size its second queue the same way.
     */
    protected final int QueueLength = 500;
    protected Channel<Command> workQueueA;
    /**
     * Two threads: one drains queue A, and the spare is used by the dual-input subclass for queue
     * B.
     */
    protected ExecutorService exec;
    /**
     * Ten threads by default, one of which is held by the drain loop for as long as it runs.
     */
    protected ExecutorService taskExecutor;
    private final CompletionService<Command> taskCompletionService;

    public SISOCommandProcessor() {
        super();
        workQueueA = new ChannelArrayBlockingQueue<>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(10);
        taskCompletionService = new ExecutorCompletionService<>(taskExecutor);
    }
    public SISOCommandProcessor(Channel<Command> workQueue, final ExecutorService taskProcessor) {
        super();
        workQueueA = new ChannelArrayBlockingQueue<>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(10);
        // Defaults are replaced only by non-null arguments. The completion service is built
        // afterwards so that it wraps whichever task executor won.
        if(workQueue != null) workQueueA = workQueue;
        if(taskProcessor != null) taskExecutor = taskProcessor;
        taskCompletionService = new ExecutorCompletionService<>(taskExecutor);
    }

    public void activate() {
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueA);
            }
        });
        final SISOCommandProcessor that = this;
        if(taskExecutor != null){
            // An interrupt ends this drain loop, because it is caught outside the while; a task
            // that failed with an ExecutionException is skipped.
            taskExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        while(true){
                            Command result;
                            try {
                                // A callable that returns null still reaches postProcess, which
                                // ignores null.
                                result = taskCompletionService.take().get();
                            } catch (ExecutionException e) {
                                continue;
                            }
                            that.postProcess(result);
                        }
                    }catch (InterruptedException e) {
                    }
                }
            });
        }
    }
    /**
     * Unlike the dual-output version, a non-null result is released when it is not forwarded,
     * either because no stage is attached or because port 1 is unmarked. If the next stage's putA
     * is interrupted, the result is released and the interrupt flag is restored rather than
     * thrown.
     */
    protected void postProcess(Command result)  {
        try {
            if(result != null && next1() != null && result.isOutport(1)) next1().putA(result);
            else if(result != null) result.release();
        } catch (InterruptedException e) {
            result.release();
            Thread.currentThread().interrupt();
        }
    }
    /**
     * The base version returns null, so each input is dropped unreleased. nLevel is 1 for queue A
     * and 2 for the dual-input subclass's queue B.
     */
    protected Command process(Command cmd, int nLevel) {
        return null;
    }
    protected void processChannel(Channel<Command> channel){
        while(true) {
            try {
                Command cmd = channel.take();
                // This clears any port marks left from an earlier stage, so only marks set by
                // process decide forwarding.
                cmd.clearOutports();
                postProcess(process(cmd,(channel == workQueueA) ? 1 : 2));
            } catch (InterruptedException e) {break;}
        }
    }
    protected void processTask(Runnable task){
        taskExecutor.execute(task);
    }
    /**
     * These results are forwarded by the drain loop started in activate, not by processChannel.
     */
    protected void processTask(Callable<Command> task){
        taskCompletionService.submit(task);
    }
    @Override
    public void putA(Command c) throws InterruptedException {
        try {
            workQueueA.put(c);
        } catch (InterruptedException ex) {
            throw ex;
        }
    }

    public void shutDown() {
        exec.shutdownNow();
        if(taskExecutor != null) taskExecutor.shutdownNow();
    }
}
