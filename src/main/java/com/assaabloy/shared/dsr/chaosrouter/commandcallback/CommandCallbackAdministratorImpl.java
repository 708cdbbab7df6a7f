/*
 * Keeps a concurrent map from event id to CommandCallback, so a result that arrives later,
 * possibly on another thread, can be delivered by id. An event is registered when it is created,
 * fired once by triggerEvent, and then dropped from the map. A second trigger with the same id, or
 * an unknown or null id, does nothing.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandCallbackAdministratorImpl implements CommandCallbackAdministrator {
    private final static Logger LOGGER = LogManager.getLogger(CommandCallbackAdministratorImpl.class);
    private Map<String, CommandCallback> observableMap;

    public CommandCallbackAdministratorImpl () {
        observableMap = new ConcurrentHashMap<>();
    }

    @Override
    public CommandCallback createDsrEvent() {
        CommandCallback observable = new CommandCallback();
        observableMap.put(observable.id(), observable);

        return observable;
    }

    @Override
    public <T> CommandCallbackListener<T> createDsrEventListener(CommandCallback event) {
        // The listener attaches itself to the event in its constructor, so it must be created
        // before triggerEvent runs or it misses the result.
        return new CommandCallbackListenerImpl<>(event);
    }

    @Override
    public void triggerEvent(String dsrEventId, CommandResult result) {
        if (dsrEventId == null) {
            return;
        }

        CommandCallback commandCallback = observableMap.get(dsrEventId);

        if (commandCallback != null) {
            LOGGER.trace("triggerEvent. No of observers: " + commandCallback.countObservers());
            // Observable.notifyObservers does nothing unless the changed flag is set first, so
            // this order is required.
            commandCallback.setChanged();
            commandCallback.notifyObservers(result);

            // Remove the event
            observableMap.remove(dsrEventId);
        }

    }

}
