/*
 * Two states: the change is either still pending or synchronized.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * Whether a requested board serial number change has reached the lock.
 */
public enum SerialNumberStatus {
    PENDING,
    SYNCHRONIZED
}
