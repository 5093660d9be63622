/*
 * Routes each command unchanged to output 1 when the predicate holds and to output 2 otherwise,
 * using the parent's queue and routing. Exactly one port is set.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

public class Splitter extends SIDOCommandProcessor {

    private final CommandPredicate pred;
    public Splitter(CommandPredicate p) {
        pred = p;
    }

    protected Command process(Command cmd, int nLevel) {
        cmd.clearOutports();
        if(pred.test(cmd)) cmd.setOutport(1);
        else cmd.setOutport(2);
        return cmd;
    }
}
