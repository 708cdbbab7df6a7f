/*
 * Declares read-only lookups: an access point's sync status and door, and a user or schedule, each
 * found by its string id.
 */
package com.assaabloy.shared.dsr.chaosrouter.transaction;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

public interface GetTransactionDataHandler {

    SynchronizationStatus getSyncStatus(String accessPointId);

    User getUserById(String userId);

    Door getDoor(String accessPointId);

    Schedule getScheduleById(String scheduleId);
}
