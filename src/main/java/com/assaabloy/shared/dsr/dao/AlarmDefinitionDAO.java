/*
 * Read access to the alarm definitions: a generic lookup by one property, the full list, and a
 * lookup by alarm code within one door type.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;

import java.util.List;

/**
 * The alarm definitions of each door type.
 */
public interface AlarmDefinitionDAO {

    /**
     * Returns every definition whose named property equals the value.
     */
    List<AlarmDefinition> getByEqRestriction(String propertyName, Object value);

    List<AlarmDefinition> getAllAsList();

    /**
     * The definition with the alarm code for the door type of the given id (DoorType.getId()), or
     * null.
     */
    AlarmDefinition getAlarmDefinitionByCode(int alarmCode, String doorTypeId);
}
