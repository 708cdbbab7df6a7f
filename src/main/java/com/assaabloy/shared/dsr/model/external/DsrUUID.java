/*
 * Holds a request id as text, fixed at construction.
 */
package com.assaabloy.shared.dsr.model.external;

import java.util.UUID;

/**
 * The id of the request a log entry belongs to, as text; null when the entry belongs to no request.
 */
public class DsrUUID {

    private final String uuid;

    public DsrUUID(UUID uuid) {
        // Converts the UUID to its standard hyphenated text once, and passes null through as null.
        this.uuid = uuid == null ? null : uuid.toString();
    }

    public String getUuid() {
        return uuid;
    }
}
