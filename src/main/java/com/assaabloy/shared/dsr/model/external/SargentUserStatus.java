/*
 * A single constant with no data attached.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * The state of a user on a lock while it is being provisioned.
 */
public enum SargentUserStatus {
    PENDING
}
