/*
 * Adds a second bounded input queue, fed through putB, to the single-input, dual-output processor.
 * activate starts an extra worker that drains that queue, and its commands reach process with
 * level 2. Commands from both queues share the parent's routing to two outputs.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;

public class DIDOCommandProcessor extends SIDOCommandProcessor implements DualInputPushStage {
    /**
     * The parent's constant is private, so this class keeps its own 500-slot size for queue B.
     */
    private final int QueueLength = 500;
    protected Channel<Command> workQueueB;

    public DIDOCommandProcessor() {
        super();
        workQueueB = new ChannelArrayBlockingQueue<>(QueueLength);
    }

    /**
     * A non-null workQueue must hold at least two channels: index 0 replaces queue A in the parent
     * and index 1 replaces queue B. A null array keeps both default queues.
     */
    public DIDOCommandProcessor(Channel<Command>[] workQueue, final ExecutorService taskProcessor) {
        super((workQueue != null ? workQueue[0]:null), taskProcessor);
        workQueueB = new ChannelArrayBlockingQueue<>(QueueLength);
        if(workQueue != null) workQueueB = workQueue[1];
    }

    @Override
    public void activate() {
        super.activate();
        // The parent's exec pool has two threads and queue A's loop takes one, so this loop gets
        // the second.
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueB);
            }
        });
    }

    @Override
    public void putB(Command c) {
        try {
            workQueueB.put(c);
        } catch (InterruptedException e) {
            // If interrupted while queue B is full, the command is dropped and the interrupt flag
            // is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public void shutDown() {
        super.shutDown();
    }
}
