/*
 * Contract deciding when a worker may resend after earlier attempts.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

public interface ResendStrategy {

    boolean isReadyToSend();

    void setStatusForLastCall(final boolean status);

    void reset();

    long getWaitingTimeUntilReadyToSend();

}
