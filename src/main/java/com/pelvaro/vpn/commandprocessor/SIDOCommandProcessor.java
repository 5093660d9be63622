/*
 * A stage with one input queue and two outputs. A dedicated thread takes each command, clears its
 * outport marks, hands it to process, and routes the result to output 1 or 2 according to the
 * marks process set. Subclasses can also send work to a task pool: callables passed to processTask
 * finish through a completion service, and a drain loop routes each finished result the same way.
 * activate starts the threads and shutDown interrupts them. Outputs are read on every routing, so
 * they may be attached before or after activate.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SIDOCommandProcessor extends DualOutputPushStage implements PushStage {
    private final int QueueLength = 500;
    protected Channel<Command> workQueueA;
    /**
     * Two threads: one runs queue A's loop, and the spare runs a subclass's second queue.
     */
    ExecutorService exec;
    ExecutorService taskExecutor;
    /**
     * Wraps taskExecutor, so it is built last, after the constructor has settled which executor to
     * use.
     */
    private final CompletionService<Command> taskCompletionService;

    public SIDOCommandProcessor() {
        super();
        workQueueA = new ChannelArrayBlockingQueue<>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(5);
        taskCompletionService = new ExecutorCompletionService<>(taskExecutor);
    }

    public SIDOCommandProcessor(Channel<Command> workQueue, final ExecutorService taskProcessor) {
        super();
        workQueueA = new ChannelArrayBlockingQueue<>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(5);
        // Defaults are built first and then replaced when arguments are given, so a null argument
        // keeps the default.
        if(workQueue != null) workQueueA = workQueue;
        if(taskProcessor != null) taskExecutor = taskProcessor;
        taskCompletionService = new ExecutorCompletionService<>(taskExecutor);
    }

    /**
     * Checks port 1 before port 2, so a result marked for both goes to output 1. A null result, or
     * one whose marked ports have no attached stage, is dropped without release. An interrupt from
     * a downstream putA is passed to the caller.
     */
    private void postProcess(Command result) throws InterruptedException {
        try {
            if(result != null) {
                if(next1() != null && result.isOutport(1)) next1().putA(result);
                else if(next2() != null && result.isOutport(2)) next2().putA(result);
            }
        } catch (InterruptedException e) {
            throw e;
        }
    }
    public void activate() {
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueA);
            }
        });
        final SIDOCommandProcessor that = this;
        if(taskExecutor != null){
            // The drain loop runs inside taskExecutor itself, so it holds one of that pool's
            // threads (one of five by default) until shutDown's shutdownNow interrupts it.
            taskExecutor.execute(new Runnable() {
                public void run() {
                    // a failed task is skipped; only an interrupt ends the loop
                    while(true){
                        try {
                            while(true){
                                // take blocks until some submitted callable finishes, in
                                // completion order rather than submission order. get then yields
                                // that callable's result or throws ExecutionException.
                                Command result = taskCompletionService.take().get();
                                that.postProcess(result);
                            }
                        }catch (InterruptedException e) {
                            return;
                        }catch (ExecutionException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * The base version returns null, so every command is dropped. Subclasses override it and set
     * outports on what they return. n is 1 for queue A and 2 for any other channel.
     */
    protected Command process(Command cmd, int n) {
        return null;
    }
    protected void processChannel(Channel<Command> channel){
        while(true) {
            try {
                Command cmd = channel.take();
                // Clearing first means a command leaves only through ports that process marks
                // during this pass.
                cmd.clearOutports();
                // The level is chosen by reference identity: queue A gives 1, and any other
                // channel, such as a subclass's queue B, gives 2.
                postProcess(process(cmd, (channel == workQueueA) ? 1 : 2));
            } catch (InterruptedException e) {break;}
        }
    }
    protected void processTask(Runnable task){
        taskExecutor.execute(task);
    }
    /**
     * Results of callables reach the outputs through the drain loop. A Runnable passed to the
     * other overload produces nothing to route.
     */
    protected void processTask(Callable<Command> task){
        taskCompletionService.submit(task);
    }
    @Override
    public void putA(Command c)  {
        try {
            workQueueA.put(c);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutDown() {
        exec.shutdownNow();
        // A task pool passed in by the caller is shut down here too, which interrupts anything
        // else running on it.
        if(taskExecutor != null) taskExecutor.shutdownNow();
    }
}
