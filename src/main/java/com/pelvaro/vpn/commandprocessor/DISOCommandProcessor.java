/*
 * Gives the single-input, single-output processor a second bounded input queue, fed through putB.
 * A second worker drains it with level 2, and results from both queues go to the single output.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;

public class DISOCommandProcessor extends SISOCommandProcessor implements DualInputPushStage {
    protected Channel<Command> workQueueB;

    public DISOCommandProcessor() {
        super();
        workQueueB = new ChannelArrayBlockingQueue<>(QueueLength);
    }

    /**
     * A non-null array must hold at least two channels: index 0 becomes queue A and index 1
     * becomes queue B. A null array keeps both default 500-slot queues.
     */
    public DISOCommandProcessor(Channel<Command> [] workQueue, final ExecutorService taskProcessor) {
        super((workQueue!=null ? workQueue[0]:null), taskProcessor);
        workQueueB = new ChannelArrayBlockingQueue<>(QueueLength);
        if(workQueue != null) workQueueB = workQueue[1];
    }

    @Override
    public void activate() {
        super.activate();
        // This uses the spare second thread of the parent's two-thread exec pool.
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueB);
            }
        });
    }

    @Override
    public void putB(Command c)  {
        try {
            workQueueB.put(c);
        } catch (InterruptedException e) {
            // An interrupt while queue B is full drops the command and restores the interrupt flag
            // instead of throwing.
            Thread.currentThread().interrupt();
        }
    }

    public void shutDown() {
        super.shutDown();
    }
}
