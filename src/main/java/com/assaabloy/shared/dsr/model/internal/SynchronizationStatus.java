/*
 * Enumerates the nine door synchronization statuses; the verifier treats the three OUT_OF_SYNC
 * variants alike, except that OUT_OF_SYNC_COMM alone marks a communication error.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * How far a door's state matches what the router holds for it. UNKNOWN is the status of a door
 * that is not confirmed; the OUT_OF_SYNC states need a reload or clear to leave. The rules between
 * them are in SynchronizationStatusVerifier.
 */
public enum SynchronizationStatus {
    UNKNOWN,
    PENDING,
    SYNCHRONIZED,
    OUT_OF_SYNC,
    OUT_OF_SYNC_INTERNAL,
    OUT_OF_SYNC_COMM,
    ENABLED,
    DISABLED,
    CLEARED
}
