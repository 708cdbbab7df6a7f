/*
 * Describes one alarm of a door type as read-only reference data: code, name, owning door type id
 * and the default mode. AccessPointAlarm uses the code and door type id to tell entries apart.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import java.io.Serializable;

/**
 * Reference data: an alarm a door type can raise, with its default alarm mode.
 */
public class AlarmDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer alarmCode;
    private String alarmName;
    /** The id of the door type (DoorType.getId()) the alarm belongs to. */
    private String doorTypeId;
    /**
     * A primitive int, so a missing mode reads as 0.
     */
    private int alarmModeValue;

    protected AlarmDefinition() {
    }

    public Integer getAlarmCode() {
        return alarmCode;
    }

    public String getDoorTypeId() {
        return doorTypeId;
    }

    public int getAlarmModeValue() {
        return alarmModeValue;
    }
}
