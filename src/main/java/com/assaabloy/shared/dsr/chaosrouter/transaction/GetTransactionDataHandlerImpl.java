/*
 * Implements the lookup interface by passing door and sync-status reads to DoorRepository, and
 * user and schedule reads to AccessControllerRepository. Every method is marked read-only
 * transactional, which takes effect only when the instance is called through a Spring proxy.
 * Results, including a missing entity, come back exactly as the repositories return them.
 */
package com.assaabloy.shared.dsr.chaosrouter.transaction;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.DoorRepository;

import org.springframework.transaction.annotation.Transactional;

public class GetTransactionDataHandlerImpl implements GetTransactionDataHandler {

    private DoorRepository doorRepository;
    private AccessControllerRepository accessControllerRepository;

    public GetTransactionDataHandlerImpl(DoorRepository doorRepository,
        AccessControllerRepository accessControllerRepository) {
        this.doorRepository = doorRepository;
        this.accessControllerRepository = accessControllerRepository;
    }

    /**
     * readOnly is a hint to the transaction manager and the underlying connection that no writes
     * are intended; it does not itself block writes.
     */
    @Override
    @Transactional(readOnly = true)
    public SynchronizationStatus getSyncStatus(String accessPointId) {
        return doorRepository.getSyncStatus(accessPointId);
    }

    @Override
    @Transactional(readOnly = true)
    public User getUserById(String userId) {
        return accessControllerRepository.getUserById(userId);
    }

    @Override
    @Transactional(readOnly = true)
    public Door getDoor(String accessPointId) {
        // This uses the same access point id as getSyncStatus, so a door and its status are
        // fetched with one key.
        return doorRepository.getDoorById(accessPointId);
    }

    @Override
    @Transactional(readOnly = true)
    public Schedule getScheduleById(String scheduleId) {
        return accessControllerRepository.getScheduleById(scheduleId);
    }
}
