/*
 * Adds a second synchronized downstream link, so stages with two outputs can be wired and then
 * read across threads.
 */
package com.pelvaro.vpn.commandprocessor;

class DualOutputPushStage extends SingleOutputPushStage{
    private PushStage next2 = null;
    public DualOutputPushStage() {
    }

    public synchronized void attach2(PushStage processor){
        next2 = processor;
    }
    protected synchronized PushStage next2(){
        return next2;
    }
}
