/*
 * Turns the Observable event into a blocking wait. update stores the delivered CommandResult and
 * wakes any waiters, while waitForCommand blocks on this object's monitor for the given time. Both
 * methods use the same monitor, so the waiting thread sees the stored result. After one wait,
 * whatever its outcome, the listener detaches from the event.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

import java.util.Observable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandCallbackListenerImpl<T> implements CommandCallbackListener<T> {
    private final static Logger LOGGER = LogManager.getLogger(CommandCallbackListenerImpl.class);
    private CommandResult<T> response;
    private final Observable observable;

    public CommandCallbackListenerImpl(Observable observable) {
        this.observable = observable;

        // Add myself as observer
        LOGGER.trace("Adding myself as an observer");
        observable.addObserver(this);
    }

    @Override
    public CommandResult<T> getResponse() {
        return response;
    }

    @Override
    public synchronized boolean waitForCommand(long wait) {
        boolean success = true;
        try {
            LOGGER.trace("Waiting");

            if (response != null && response.getCode() != CommandResponseCode.FAILURE) {
                success = true;
            } else {
                wait(wait);

                if (response != null && response.getCode() != CommandResponseCode.FAILURE) {
                    success = true;
                } else {
                    success = false;
                }
            }

        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while waiting for command", e);
            success = false;
        } finally {
            LOGGER.trace("Removing myself as an observer");
            // Runs on every path, including the early return, so each listener serves exactly one
            // waitForCommand call.
            observable.deleteObserver(this);
        }

        return success;
    }

    @Override
    public void update(Observable o, Object arg) {
        LOGGER.trace("Observer was updated");
        synchronized (this) {
            // The argument passed to notifyObservers must be a CommandResult, or this cast throws
            // ClassCastException.
            this.response = (CommandResult<T>) arg;
            notifyAll();
        }
    }
}
