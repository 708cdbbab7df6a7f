/*
 * Decides a door's synchronization status and caches the last decided status per door id in one
 * static concurrent map shared by all callers. setSyncStatusIfAllowed and isSyncStatusUpdated both
 * weigh the door's stored status against a queue-derived one through isQueueStatusAccepted and
 * store the outcome; getSyncStatus reads it back for confirmed doors. Entries stay until
 * removeAccessPoint or removeAllAccessPoint drops them, so code that removes a door has to call
 * one of them. The remaining methods are plain checks on a status value and touch no state.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rules of a door's synchronization status, and the status last worked out for each door.
 *
 * The status a door's command queue implies is PENDING while commands are queued and SYNCHRONIZED
 * once none are. That queue-derived status replaces the door's status only when the door is
 * confirmed and neither disabled nor out of sync: an unconfirmed door stays UNKNOWN, a disabled one
 * stays DISABLED, and an out-of-sync door keeps its status until a clear or reload (or a serial
 * number, firmware or clear command it must still run) is queued for it. Out-of-sync and disabled
 * doors are not talked to, except to clear them.
 *
 * The status decided here for a door is kept, and shown in place of the stored one, until the door
 * is removed.
 */
public final class SynchronizationStatusVerifier {

    private static final Logger LOGGER = LogManager.getLogger(SynchronizationStatusVerifier.class);

    /**
     * ConcurrentHashMap lets threads read and write entries without a lock; it refuses null keys
     * and values, which is why keep skips a null id or status.
     */
    private static final Map<String, SynchronizationStatus> SYNC_STATUS_BY_DOOR = new ConcurrentHashMap<>();

    private SynchronizationStatusVerifier() {
    }

    /**
     * The status kept for this door, or null when none is kept (or the door is not confirmed, as
     * only confirmed doors have a queue-derived status).
     */
    public static SynchronizationStatus getSyncStatus(Door door) {
        // An unconfirmed door gets null even when an entry exists for its id, for example one put
        // by updateSyncStatusForDoor.
        if (!door.isConfirmed()) {
            return null;
        }
        return SYNC_STATUS_BY_DOOR.get(door.getId());
    }

    /**
     * Keeps the given status for the door, e.g. PENDING for imported doors whose commands have just
     * been queued.
     */
    public static void updateSyncStatusForDoor(String accessPointId, SynchronizationStatus status) {
        // Unlike keep this has no null check, so a null id or status makes ConcurrentHashMap throw
        // NullPointerException.
        SYNC_STATUS_BY_DOOR.put(accessPointId, status);
    }

    public static void removeAccessPoint(String accessPointId) {
        SYNC_STATUS_BY_DOOR.remove(accessPointId);
    }

    public static void removeAllAccessPoint() {
        SYNC_STATUS_BY_DOOR.clear();
    }

    /**
     * Whether the queue-derived status may be shown for the door. Returns the status the door is to
     * have: the queue-derived one when allowed, otherwise the door's own. The result is kept.
     */
    public static SynchronizationStatus setSyncStatusIfAllowed(Door door, SynchronizationStatus queueStatus) {
        SynchronizationStatus current = door.synchStatus();
        // For example, stored OUT_OF_SYNC with queue status SYNCHRONIZED yields OUT_OF_SYNC,
        // because no priority command is assumed here; stored PENDING yields SYNCHRONIZED.
        SynchronizationStatus result = isQueueStatusAccepted(current, queueStatus, false) ? queueStatus : current;
        keep(door, result);
        return result;
    }

    /**
     * Whether the door's stored status is to be replaced by the queue-derived one: true when they
     * differ and the replacement is allowed. priorityCommandQueued tells that a serial number,
     * firmware or clear command is queued for the door, which lets an out-of-sync door become
     * PENDING again. The resulting status is kept.
     */
    public static boolean isSyncStatusUpdated(Door door, SynchronizationStatus queueStatus, boolean priorityCommandQueued) {
        SynchronizationStatus current = door.synchStatus();
        // Equal statuses count as not updated even though they would be allowed; stored
        // OUT_OF_SYNC_COMM, queue PENDING and priorityCommandQueued true gives true.
        boolean updated = current != queueStatus && isQueueStatusAccepted(current, queueStatus, priorityCommandQueued);
        if (updated) {
            LOGGER.debug("Sync status of door {} changes from {} to {}", door.getId(), current, queueStatus);
        }
        // The cached entry is refreshed on every call, with the old status when nothing changed.
        keep(door, updated ? queueStatus : current);
        return updated;
    }

    /**
     * Whether a door may be set from one status to another by an explicit status change (reset,
     * out of sync, pending). An unconfirmed door (UNKNOWN) is not changed this way; a disabled door
     * can only be enabled; ENABLED is only reached from DISABLED; an out-of-sync door is not set
     * SYNCHRONIZED directly but through CLEARED or PENDING.
     */
    public static boolean isStatusChangeAllowed(SynchronizationStatus from, SynchronizationStatus to) {
        // A null target is never allowed, even when from is null as well.
        if (to == null) {
            return false;
        }
        // A door with no status yet may take any non-null target.
        if (from == null || from == to) {
            return true;
        }
        // Checked before the switch so that DISABLED to ENABLED succeeds although the DISABLED
        // case below returns false; from any other status ENABLED is refused.
        if (to == SynchronizationStatus.ENABLED) {
            return from == SynchronizationStatus.DISABLED;
        }
        // From PENDING, SYNCHRONIZED or CLEARED every target except ENABLED is allowed.
        switch (from) {
            case UNKNOWN:
                return false;
            case DISABLED:
                return false;
            case OUT_OF_SYNC:
            case OUT_OF_SYNC_INTERNAL:
            case OUT_OF_SYNC_COMM:
                return to != SynchronizationStatus.SYNCHRONIZED;
            default:
                return true;
        }
    }

    /**
     * Whether nothing but a clear may be sent to a door in this status: the door is out of sync (its
     * queue was dropped) or disabled.
     */
    public static boolean thisStatePreventsTalkingToTheAccessPoint(SynchronizationStatus status) {
        return isOutOfSync(status) || isStatusDisabled(status);
    }

    public static boolean isStatusDisabled(SynchronizationStatus status) {
        return status == SynchronizationStatus.DISABLED;
    }

    /**
     * Whether the status records that the door could not be reached.
     */
    public static boolean isCommunicationError(SynchronizationStatus status) {
        return status == SynchronizationStatus.OUT_OF_SYNC_COMM;
    }

    /**
     * Events and log messages of a disabled door are not passed on.
     */
    public static boolean isSendEventOrMessageAllowed(Door door) {
        SynchronizationStatus kept = getSyncStatus(door);
        // A kept status wins over the stored one; the stored one is used when nothing is kept or
        // the door is unconfirmed.
        return !isStatusDisabled(kept != null ? kept : door.synchStatus());
    }

    private static boolean isQueueStatusAccepted(SynchronizationStatus current, SynchronizationStatus queueStatus,
            boolean priorityCommandQueued) {
        // Without a queue-derived status the current one stays.
        if (queueStatus == null) {
            return false;
        }
        // A door with no stored status takes the queue-derived one.
        if (current == null) {
            return true;
        }
        // UNKNOWN and DISABLED never accept it, the out-of-sync states accept it only with a
        // priority command queued, and PENDING, SYNCHRONIZED, ENABLED and CLEARED always do.
        switch (current) {
            case UNKNOWN:
            case DISABLED:
                return false;
            case OUT_OF_SYNC:
            case OUT_OF_SYNC_INTERNAL:
            case OUT_OF_SYNC_COMM:
                return priorityCommandQueued;
            default:
                return true;
        }
    }

    private static boolean isOutOfSync(SynchronizationStatus status) {
        return status == SynchronizationStatus.OUT_OF_SYNC || status == SynchronizationStatus.OUT_OF_SYNC_INTERNAL
                || status == SynchronizationStatus.OUT_OF_SYNC_COMM;
    }

    private static void keep(Door door, SynchronizationStatus status) {
        // Skipping a null id or status avoids the map's rejection of nulls; setSyncStatusIfAllowed
        // with both statuses null therefore stores nothing.
        if (door.getId() != null && status != null) {
            SYNC_STATUS_BY_DOOR.put(door.getId(), status);
        }
    }
}
