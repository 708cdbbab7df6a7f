/*
 * The two notifications a callback endpoint receives; both carry the external model types,
 * AccessPoint and the external LogEntry.
 */
package com.assaabloy.shared.dsr.model.callback;

import com.assaabloy.shared.dsr.model.external.AccessPoint;
import com.assaabloy.shared.dsr.model.external.log.LogEntry;

/**
 * What a callback endpoint is told: new log events and alarms, and access points whose state
 * changed.
 */
public interface CallbackInterface {

    void newEvent(LogEntry logEntry);

    void notifyUpdated(AccessPoint accessPoint);
}
