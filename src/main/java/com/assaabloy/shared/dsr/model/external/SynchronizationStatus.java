/*
 * Plain constants with no data; the three OUT_OF_SYNC variants are separate values that an
 * equality check tells apart.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * The synchronization state of an access point as shown to clients.
 */
public enum SynchronizationStatus {
    PENDING,
    SYNCHRONIZED,
    OUT_OF_SYNC,
    OUT_OF_SYNC_INTERNAL,
    OUT_OF_SYNC_COMM,
    ENABLED,
    DISABLED,
    CLEARED,
    UNKNOWN
}
