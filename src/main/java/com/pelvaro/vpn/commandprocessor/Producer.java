/*
 * Runs produce in a loop on its own single thread and pushes each non-null command to output 1 if
 * it is marked for port 1, or else to output 2 if it is marked for port 2. Any other command is
 * dropped. The base produce returns null, so subclasses supply the commands.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Producer extends DualOutputPushStage implements PushSource, Runnable {
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private boolean active;
    public Producer(){
        active = true;
    }

    public void activate() {
        exec.execute(this);
    }

    public void run(){
        Command c;
        // The loop ends on an interrupt, on an InterruptedException from a downstream putA, or
        // once shutDown clears active.
        while(!Thread.currentThread().isInterrupted()){
            if(!active) break;
            try {
                c = produce();
                if(c != null){
                    if(next1() != null && c.isOutport(1)) next1().putA(c);
                    else if(next2() != null && c.isOutport(2)) next2().putA(c);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public Command produce() {
        return null;
    }

    public void shutDown(){
        active  = false;
        // shutdownNow interrupts the loop thread, so a putA blocked downstream also returns.
        exec.shutdownNow();
    }
}
