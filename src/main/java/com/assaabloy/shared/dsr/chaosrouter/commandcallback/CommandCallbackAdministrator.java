/*
 * Contract for creating id-tagged command events, attaching typed listeners to them, and firing an
 * event by id with a result.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

public interface CommandCallbackAdministrator {

    CommandCallback createDsrEvent();

    void triggerEvent(String dsrEventId, CommandResult result);

    <T> CommandCallbackListener<T> createDsrEventListener(CommandCallback event);

}
