package com.assaabloy.shared.dsr.chaosrouter.translator;

import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

/**
 * To translate ID values to Internal Store Objects
 */
public interface IdToInternalTranslator {

  /**
   * Translate an ID to the corresponding internal {@link User} value. If there is no
   * corresponding {@link User} then null is returned.
   *
   * @param userId
   * @return {@link User} value
   */
  User translateUser(String userId);

  /**
   * Translate an ID to the corresponding internal {@link AccessPointMode} value. If there is no
   * corresponding {@link AccessPointMode} then null is returned.
   *
   * @param accessPointModeId
   * @return {@link AccessPointMode} value
   */
  AccessPointMode translateAccessPointMode(String accessPointModeId);

  /**
   * Translate an ID to the corresponding internal {@link Schedule} value. If there is no
   * corresponding {@link Schedule} then null is returned.
   *
   * @param scheduleId corresponding scheduleId to retrieve schedule.
   * @return {@link Schedule} which matches the id, might be null if none found
   */
  Schedule translateSchedule(String scheduleId);
}
