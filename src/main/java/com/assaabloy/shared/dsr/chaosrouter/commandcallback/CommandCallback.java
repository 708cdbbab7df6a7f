/*
 * An Observable tagged with a random UUID, serving as a one-shot event that listeners observe and
 * that is fired by its id string.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

import java.util.Observable;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandCallback extends Observable {
    private final static Logger LOGGER = LogManager.getLogger(CommandCallback.class);

    private UUID id;

    public CommandCallback() {
        id = UUID.randomUUID();
    }

    /**
     * Made public so the administrator can set the changed flag; without it, notifyObservers
     * delivers nothing.
     */
    @Override
    public void setChanged() {
        LOGGER.trace("HasChanged");
        super.setChanged();
    }

    public String id() {
        return id.toString();
    }
}
