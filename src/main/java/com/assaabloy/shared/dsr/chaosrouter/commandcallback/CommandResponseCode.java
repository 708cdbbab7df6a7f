/*
 * Outcome codes carried by a CommandResult; the listener counts every code except FAILURE as
 * success.
 */
package com.assaabloy.shared.dsr.chaosrouter.commandcallback;

public enum CommandResponseCode {
    SUCCESS,
    FAILURE,
    TIMEOUT
}
