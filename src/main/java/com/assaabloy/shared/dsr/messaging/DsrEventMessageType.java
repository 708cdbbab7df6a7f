/*
 * Names the four payload kinds; DsrEventMessage picks one from the payload's class.
 */
package com.assaabloy.shared.dsr.messaging;

/**
 * What a {@link DsrEventMessage} carries: a batch of logs to store, a single log event, an alarm,
 * or an access point whose state changed.
 */
public enum DsrEventMessageType {
    LOG,
    EVENT,
    ALARM,
    ACCESSPOINT
}
