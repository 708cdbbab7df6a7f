/*
 * Makes new ids as random version-4 UUIDs in their 36-character string form; NO_UUID is a fixed
 * constant and is never generated.
 */
package com.assaabloy.shared.dsr.model.util;

import java.util.UUID;

/**
 * Makes the ids of entities the router creates itself.
 */
public class DsrUidGenerator {

    /**
     * The request id of commands that no outside request asked for: the nil UUID.
     */
    public static final UUID NO_UUID = new UUID(0L, 0L);

    public String generateUIDString() {
        return UUID.randomUUID().toString();
    }
}
