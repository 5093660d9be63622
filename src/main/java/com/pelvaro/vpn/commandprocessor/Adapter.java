/*
 * Lets a stage that pushes through putA feed the second input of a dual-input stage, by forwarding
 * each command to that stage's putB.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

public class Adapter implements com.pelvaro.vpn.commandprocessor.PushStage{
    protected final DualInputPushStage stage;
    public Adapter(DualInputPushStage s){
        stage = s;
    }
    @Override
    public void putA(Command c) throws InterruptedException {
        try {
            this.stage.putB(c);
        } catch (InterruptedException e) {
            throw e;
        }
    }
}
