/*
 * Wraps a collection of command-and-key entries as a command message. Its service handler is a
 * ConfigCommandHandler built from this object.
 */
package com.melveren.npcommon.services;

import java.util.Collection;

public class RegistryCommand extends CommandMessageBase<ConfigCommandHandler> {

    private final Collection<CommandAndKey> commandList;

    public RegistryCommand(Collection<CommandAndKey> commandList) {
        this.commandList = commandList;
    }

    public Collection<CommandAndKey> getCommandList() {
        return commandList;
    }


    @Override
    public ConfigCommandHandler newServiceHandler() {
        // Each call builds a new handler from this command.
        return new ConfigCommandHandler(this);
    }
}
