/*
 * Wraps a payload with a type tag worked out once, at construction, from the payload's class, so
 * readers branch on getEventMessageType instead of testing the payload. Construction throws
 * IllegalArgumentException for null or any other class, so every instance carries one of the four
 * types. Both fields are final.
 */
package com.assaabloy.shared.dsr.messaging;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.io.Serializable;

/**
 * An event of the router, published on the event topic and passed to callback endpoints. Its type
 * follows from what it carries: a batch of logs is a LOG, an alarm an ALARM, a single log entry an
 * EVENT and a door an ACCESSPOINT. It travels as a JMS object message, so it and what it carries
 * must be serializable.
 *
 * @param <T> what the message carries
 */
public class DsrEventMessage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DsrEventMessageType eventMessageType;
    private final T object;

    public DsrEventMessage(T object) {
        this.eventMessageType = typeOf(object);
        this.object = object;
    }

    /**
     * AlarmLogEntry is tested before LogEntry, so an alarm is tagged ALARM even if it is also a
     * LogEntry.
     */
    private static DsrEventMessageType typeOf(Object object) {
        if (object instanceof BatchOfLogs) {
            return DsrEventMessageType.LOG;
        }
        if (object instanceof AlarmLogEntry) {
            return DsrEventMessageType.ALARM;
        }
        if (object instanceof LogEntry) {
            return DsrEventMessageType.EVENT;
        }
        if (object instanceof Door) {
            return DsrEventMessageType.ACCESSPOINT;
        }
        throw new IllegalArgumentException("No event message can carry "
                + (object == null ? "null" : object.getClass().getName()));
    }

    public DsrEventMessageType getEventMessageType() {
        return eventMessageType;
    }

    public T getObject() {
        return object;
    }

    /**
     * True for an alarm in which a lock asks for a remote decision on an access request; such
     * alarms are sent to callback endpoints ahead of other queued events.
     */
    public boolean isRemoteAuthorizationRequestAlarm() {
        // The cast cannot fail, since only an AlarmLogEntry payload gets the ALARM type, and for
        // other types the && stops before the cast.
        return eventMessageType == DsrEventMessageType.ALARM
                && ((AlarmLogEntry) object).getCode() == LogCode.REMOTE_AUTHORIZATION_REQUEST;
    }
}
