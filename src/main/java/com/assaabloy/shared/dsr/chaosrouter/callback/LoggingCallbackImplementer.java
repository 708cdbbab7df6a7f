/*
 * Supplies a CallbackInterface for any endpoint that only writes what it receives to the log.
 * Creating the interface logs the endpoint id and URL once. Every new event or access-point update
 * that the returned object gets is then logged at info level, and nothing is sent to the endpoint
 * itself.
 */
package com.assaabloy.shared.dsr.chaosrouter.callback;

import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;
import com.assaabloy.shared.dsr.model.callback.CallbackInterface;
import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.external.log.LogEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingCallbackImplementer implements CallbackImplementer {
    private final static Logger LOGGER = LogManager.getLogger(LoggingCallbackImplementer.class);

    @Override
    public CallbackInterface createCallbackInterfaceForEndpoint (CallbackEndpoint callbackEndpoint) {
        LOGGER.info(String.format("Getting default callback implementation for endpoint with id %s and the URL %s", callbackEndpoint.getId(), callbackEndpoint.getUrl()));

        // Returns a new stateless anonymous instance on each call; after the log line above, the
        // endpoint is not used again.
        return new CallbackInterface() {

            @Override
            public void newEvent(LogEntry logEntry) {
                LOGGER.info("newEvent: " + logEntry.toString());
            }

            @Override
            public void notifyUpdated(AccessPoint accessPoint) {
                // Logs only the id and sync status, not the whole access point.
                LOGGER.info("notifyUpdated: " + accessPoint.getId() + " status " + accessPoint.getSyncStatus());
            }

        };

    }

}
