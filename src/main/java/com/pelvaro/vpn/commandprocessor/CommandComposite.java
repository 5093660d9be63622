/*
 * Holds child commands in a list so that a composite command can be built, iterated, indexed and
 * pruned. Copying rebuilds the children one by one.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.UDPDatagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CommandComposite extends Command {
    protected List<Command> Commands = new ArrayList<>();

    @Override
    protected Command _Copy() {
        UDPDatagram copy = new UDPDatagram();
        Iterator<Command> it = createIterator();
        while (it.hasNext()){
            copy.add(it.next().Copy());
        }
        return copy;
    }

    @Override
    public void add(Command child) {
        Commands.add(child);
    }

    @Override
    public void clear(){
        Commands.clear();
    }

    @Override
    public Iterator<Command> createIterator(){
        return Commands.listIterator();
    }

    /**
     * Throws IndexOutOfBoundsException unless n is between 0 and size minus one.
     */
    public Command get(int n){
        return Commands.get(n);
    }

    @Override
    public void remove(Command removeMe) {
        Commands.remove(removeMe);
    }
}
