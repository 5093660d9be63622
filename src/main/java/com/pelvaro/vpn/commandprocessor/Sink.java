/*
 * A terminal stage. One thread takes commands from a bounded queue, 100 slots by default, and
 * hands them to process, whose base version releases each one and produces nothing. Subclasses
 * override process to consume commands and may run extra work on the task pool through
 * processTask. Nothing is forwarded downstream.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sink implements PushStage {
    protected final int QueueLength = 100;
    protected Channel<Command> workQueueA;
    protected ExecutorService exec;
    protected ExecutorService taskExecutor;

    public Sink(Channel<Command> workQueue, final ExecutorService taskProcessor) {
        super();
        workQueueA = new ChannelArrayBlockingQueue<>(QueueLength);
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(5);

        // Defaults are built first and replaced only by non-null arguments, so taskExecutor is
        // never null afterwards.
        if(workQueue != null) workQueueA = workQueue;
        if(taskProcessor != null) taskExecutor = taskProcessor;
    }

    public void activate() {
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueA);
            }
        });
    }

    /**
     * q is the channel the command came from. processChannel ignores the return value, so
     * returning null is harmless here.
     */
    protected Command process(Command cmd, Channel<Command> q) {
        if(cmd != null) cmd.release();
        return null;
    }
    protected void processChannel(Channel<Command> channel){
        while(true) {
            try {
                Command cmd = channel.take();
                // The loop ends only when take or process is interrupted, normally by shutDown.
                process(cmd, channel);
            } catch (InterruptedException e) {break;}
        }
    }
    protected void processTask(Runnable task){
        taskExecutor.execute(task);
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
        // A caller-supplied task pool is shut down too.
        taskExecutor.shutdownNow();
    }
}
