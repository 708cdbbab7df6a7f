/*
 * Lists a session's phases, and the declaration order here is the order in which a door's queue is
 * worked off.
 */
package com.assaabloy.shared.dsr.model.internal.commandqueue;

/**
 * The stage of a session a queued command belongs to. A door's queue is worked off phase by
 * phase in the order declared here, and within a phase by message index.
 */
public enum Phase {
    EMERGENCY,
    INIT,
    CONFIGURATION,
    PROVISIONING,
    STATUS,
    SENDEXPECT,
    CLEANUP
}
