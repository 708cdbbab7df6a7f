/*
 * Reads and stores door types, found by a generic property match, by their doorTypeId string, or
 * all at once.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.DoorType;

import java.util.List;

/**
 * Storage of the door types.
 */
public interface DoorTypeDAO {

    List<DoorType> getByEqRestriction(String propertyName, Object value);

    /**
     * The door type with the given doorTypeId (such as "SxPx_Powered"), or null.
     */
    DoorType forTypeId(String doorTypeId);

    List<DoorType> getAllAsList();

    /**
     * Stores a new door type or updates one already stored.
     */
    void saveOrUpdate(DoorType doorType);
}
