/*
 * Holds one downstream stage. Its synchronized accessors let wiring done on one thread be seen by
 * the worker threads.
 */
package com.pelvaro.vpn.commandprocessor;

class SingleOutputPushStage {
    private PushStage next1 = null;
    public SingleOutputPushStage() {
    }

    public synchronized void attach1(PushStage processor){
        next1 = processor;
    }
    protected synchronized PushStage next1(){
        return next1;
    }
}
