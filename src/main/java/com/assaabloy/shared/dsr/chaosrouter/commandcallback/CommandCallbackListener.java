/*
 * An Observer that keeps the result an event delivers and lets the caller block until it arrives
 * or a time limit passes.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

import java.util.Observer;

public interface CommandCallbackListener<T> extends Observer {

    CommandResult<T> getResponse();

    boolean waitForCommand(long delay);
}
