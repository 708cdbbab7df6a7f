/*
 * A mutable bean of two flags that are both false until set. The class does not relate them, so
 * any combination can be reported.
 */
package com.assaabloy.shared.dsr.support.model.parameter;

/**
 * The router's answer to a callback server check: whether a callback endpoint is registered and
 * whether it answers.
 */
public class GetDsrStatusResponse {

    private boolean callbackRegistered;
    private boolean callbackServerRunning;

    public boolean isCallbackRegistered() {
        return callbackRegistered;
    }

    public void setCallbackRegistered(boolean callbackRegistered) {
        this.callbackRegistered = callbackRegistered;
    }

    public boolean isCallbackServerRunning() {
        return callbackServerRunning;
    }

    public void setCallbackServerRunning(boolean callbackServerRunning) {
        this.callbackServerRunning = callbackServerRunning;
    }
}
