/*
 * A push stage that discards every command it receives, without releasing it.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

class DevNull implements com.pelvaro.vpn.commandprocessor.PushStage{
    DevNull(){    }

    @Override
    public void putA(Command c) {
        ;
    }
}
