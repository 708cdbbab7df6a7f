/*
 * Wraps the entries sent as one LOG event. Both factories give the batch its own ArrayList, so
 * later changes to the caller's list do not reach the batch, while the LogEntry objects themselves
 * are shared.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log entries sent together, as a LOG event message.
 */
public class BatchOfLogs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<LogEntry> entries;

    private BatchOfLogs(List<LogEntry> entries) {
        this.entries = entries;
    }

    public static BatchOfLogs singletonBatch(LogEntry entry) {
        // Copied into an ArrayList so the batch's list can be changed like one from newBatch; the
        // entry's origin is left as it is, even when null.
        return new BatchOfLogs(new ArrayList<>(Collections.singletonList(entry)));
    }

    /**
     * A batch of the given entries from the given origin. Entries that do not tell their origin
     * are given the batch's.
     */
    public static BatchOfLogs newBatch(LogOrigin origin, List<LogEntry> entries) {
        List<LogEntry> batchEntries = new ArrayList<>(entries);
        // Sets the origin on the caller's own LogEntry objects, not on copies, so the caller sees
        // the change. An entry that already has an origin keeps it, and a null origin argument
        // leaves null origins null.
        for (LogEntry entry : batchEntries) {
            if (entry.getOrigin() == null) {
                entry.setOrigin(origin);
            }
        }
        return new BatchOfLogs(batchEntries);
    }

    public List<LogEntry> entries() {
        return entries;
    }

    public int count() {
        return entries.size();
    }
}
