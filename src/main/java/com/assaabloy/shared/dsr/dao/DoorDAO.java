/*
 * Storage contract for access points: save, delete and read by id, generic property lookups,
 * listing and paged search, bulk registration and import, and selection for housekeeping. Several
 * methods return only ids or an id map, so callers need not load whole doors. A miss is handled
 * differently by method: getById throws IdNotFoundDAOException, while getUniqueByEqRestriction
 * returns null.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;

import java.util.List;
import java.util.Map;

/**
 * Storage of the access points (doors).
 */
public interface DoorDAO {

    /**
     * Throws IdNotFoundDAOException when no door has the id.
     */
    Door getById(String id);

    /**
     * Returns a Door rather than nothing, so the caller gets the stored door back.
     */
    Door saveOrUpdate(Door door);

    void delete(Door door);

    List<Door> getAllAsList();

    /**
     * The one door whose property equals the value, or null.
     */
    Door getUniqueByEqRestriction(String propertyName, Object value);

    /**
     * The doors whose property is one of the values.
     */
    List<Door> getByInRestriction(String propertyName, List<String> values);

    /**
     * The doors matching the "doorType" entry of the parameters and either one of the two other
     * (property name, value) entries.
     */
    List<Door> getByParamsOnTwoColumns(Map<Object, Object> params);

    /**
     * Reads only the door type of the door with the id, without returning the door.
     */
    DoorType getDoorTypeByDoorId(String id);

    SynchronizationStatus getSyncStatus(String id);

    /**
     * Ids of at most maxNumberOfAccessPoints doors not housekept for repeatInterval milliseconds.
     */
    List<String> getAccessPointsTriggeredForHouseKeeping(long repeatInterval, int maxNumberOfAccessPoints);

    List<Door> allOfType(DoorType doorType);

    List<Door> getAccessPointsList(String searchTerm);

    /**
     * Paged, sorted variant: offset and maxResults pick the page, sortBy and sortOrder are plain
     * strings, and filterList narrows the result.
     */
    List<Door> getAccessPointsList(String searchTerm, String sortBy, String sortOrder, int offset, int maxResults,
            List<String> filterList);

    List<String> getDisabledDoorIds();

    List<String> getConfirmedDoorIds();

    List<String> getConfirmedDoorIdsByDoorType(String doorTypeId);

    Door getDoorByIpAddress(String ipAddress);

    void unregisterAllConfirmedDoor();

    /**
     * Takes the doors to add and the stored doors to update as two lists in one call.
     */
    void registerBulkDoors(List<Door> newDoors, List<Door> updatedDoors);

    /**
     * Door id by serial number, for every door.
     */
    Map<String, String> getSerialNumberAndDoorId();

    List<Door> getConfirmDoorByIds(List<String> accessPointIds);

    /**
     * Takes the same ids as getConfirmDoorByIds but returns ImportedDoor records, which
     * updateImportedDoors writes back.
     */
    List<ImportedDoor> getConfirmImportedDoorByIds(List<String> accessPointIds);

    void updateImportedDoors(List<ImportedDoor> importedDoors);

    /**
     * Queues provisioning command messages for many doors at once, through this contract rather
     * than CommandQueueMessageDAO.
     */
    void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages);
}
