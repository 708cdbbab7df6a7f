/*
 * Validates provisioning changes for users, schedules, day periods, day exceptions,
 * authorizations, access point modes and cardholders, stores them, and turns the results into
 * per-door access point commands on a command queue. Most modify operations and
 * single-authorization changes ask ProvisioningRepository for a CalculatedDelta and pass it with
 * the caller's sequence number to MessageQueueRequestProducer. Plain adds and several removes go
 * straight to AccessControlProvisionable. Reload, re-initialize and clear-all paths purge queued
 * commands and rebuild a door's command sequence from AccessPointReInitCommandsManager plus a
 * reload-all delta, which is populated and split here. Enhanced-mode requests rewrite board serial
 * numbers and queue MODIFY_SERIAL_NUMBER commands. Bulk import saves an uploaded file, runs the
 * matching Spring Batch job on a new thread under BulkImportSemaphore, and records each stage in a
 * BulkImportStatus row.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointDeltaDataPopulator;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointDeltaToAccesspointCommandTranslator;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointReInitCommandsManager;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.DeltaToCommandTransformer;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.DeltaCalculatorFactory;
import com.assaabloy.shared.dsr.chaosrouter.provisioning.async.MessageQueueRequestProducer;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.chaosrouter.response.OrphanedEntities;
import com.assaabloy.shared.dsr.chaosrouter.scheduler.HouseKeeper;
import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.BulkImportSemaphore;
import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;
import com.assaabloy.shared.dsr.exception.EntityDataValidationException;
import com.assaabloy.shared.dsr.exception.MissingEntitiesException;
import com.assaabloy.shared.dsr.exception.PurgeAccessPointCommandQueueFailureException;
import com.assaabloy.shared.dsr.exception.UnknownIdentitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.BoardSerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.ModifySerialNumberDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumberBitStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportFileStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.SerialNumberStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.shared.dsr.model.internal.log.BatchOfLogs;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogEntryBuilder;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOrigin;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.provisioning.AccessControlProvisionable;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.util.SerialNumberUtils;
import com.assaabloy.shared.dsr.util.DsrProperties;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.activation.DataHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * The interface implementation is supposed to contain the "business logic".
 * </p>
 */
public class ProvisioningServiceImpl implements ProvisioningServiceInterface {

    /**
     * <p>
     * Application logger.
     * </p>
     */
    private static final Logger LOGGER = LogManager.getLogger(ProvisioningServiceImpl.class);

    /**
     * Named logger for bulk import progress. Most bulk messages are written both here and to
     * LOGGER, so the bulk import trail can be read on its own.
     */
    private static final Logger BULK_IMPORT_LOGGER = LogManager.getLogger("bulkImportUtilityLogger");

    /**
     * <p>
     * QueueClient for AccesspointCommands.
     * </p>
     */
    private QueueClient<AccessPointCommand> queueClient;

    /**
     * Door-side operations used throughout: door checks (confirmed, offline and similar), disabled
     * door ids, queue verification after commands are queued, reload reasons, event sending, log
     * saving and bulk import status persistence.
     */
    private DoorEventInterface doorEventInterface;

    /**
     * <p>
     * Provisionable.
     * </p>
     */
    private AccessControlProvisionable provisionable;

    /**
     * Read-side lookups of authorizations and the doors they cover. They run before authorization
     * changes are validated or deltas are calculated.
     */
    private AccessControllerRepository accessControllerRepository;

    /**
     * <p>
     * The factory interface creating delta calculators.
     * </p>
     */
    private DeltaCalculatorFactory deltaCalculatorFactory;

    /**
     * <p>
     * The AccessPointDeltaToAccesspointCommandTranslator instance.
     * </p>
     */
    private AccessPointDeltaToAccesspointCommandTranslator translator = new AccessPointDeltaToAccesspointCommandTranslator();
    
    /**
     * <p>
     * The ProvisioningRepository instance.
     * </p>
     */
    private ProvisioningRepository provisioningRepository;

    /**
     * Validation gate for the add and modify paths. A validation failure is raised as an
     * exception, which stops the method before anything is stored or queued. The same object also
     * supplies the bulk import directory, the OTA tool install check and the board serial lookup
     * used for enhanced mode.
     */
    private DataModelValidator dataModelValidator;

    /**
     * <p>
     * An instance of AccessPointDeltaDataPopulator which performs delta population.
     * </p>
     */
    private AccessPointDeltaDataPopulator accessPointDeltaDataPopulator;

    /**
     * <p>
     * Data structure for getting reload delta and translate
     * </p>
     */
    private AccessPointReInitCommandsManager reInitCommands;

    /**
     * Receives the door id once a reload has been queued, through enqueStatusForAccessPoint.
     */
    private HouseKeeper houseKeeper;
    
    /**
     * Main funnel for queued commands. It accepts either a CalculatedDelta with a sequence number,
     * or a ready command list with an optional Phase. A separate call feeds enhanced-mode requests
     * to their own queue.
     */
    private MessageQueueRequestProducer messageQueueRequestProducer;
    
    /**
     * Deletes queued commands by type. It does this for one door before a new MODIFY_SERIAL_NUMBER
     * is queued, and for all doors (null subject) in the removeAll methods.
     */
    private CommandQueueMessageRepository commandQueueMessageRepository;

    private QueryServiceInterface queryService;
    
    /**
     * Tracks bulk import tokens per BulkImportType. Uploads are refused while an import of the
     * type is in progress, and the worker thread must acquire the type's tokens before a batch job
     * runs.
     */
    @Autowired
    private BulkImportSemaphore bulkImportSemaphore;
    
    /**
     * Launches the bulk import jobs from inside the worker thread that
     * processBulkProvisioningDataFile starts.
     */
    @Autowired
    private JobLauncher jobLauncher;
    
    /**
     * One Spring Batch job per BulkImportType; getBulkImportJob maps each type to its field.
     */
    @Autowired
    private Job bulkImportAccessPointsJob;
    
    @Autowired
    private Job bulkImportUsersJob;
    
    @Autowired
    private Job bulkImportDayPeriodsJob;
    
    @Autowired
    private Job bulkImportDayExceptionsJob;
    
    @Autowired
    private Job bulkImportDayGroupExceptionsJob;
    
    @Autowired
    private Job bulkImportSchedulesJob;
    
    @Autowired
    private Job bulkImportAuthorizationsJob;
    
    @Autowired
   	private DsrProperties dsrProperties;
    
    /**
     * Pure delegation: the repository handles the OTP configuration according to the HTTP method,
     * and its map is returned as is.
     */
    @Override
    public Map<String, Object> processOTPConfiguration(Map<String, Object> otpConfig, HttpMethod httpMethod) {
		return provisioningRepository.processOTPConfiguration(otpConfig, httpMethod);	
	}

	@Override
	public void regulateMSFAuditTrails(boolean msfAuditCappingEnabled) {
		provisioningRepository.regulateMSFAuditTrails(msfAuditCappingEnabled);
		
	}

	/**
	 * The credential and bridge status methods here pass straight through to
	 * ProvisioningRepository. They do no validation and queue no commands.
	 */
	@Override
	public Map<String,String> getAccentraCredentials() {
		return provisioningRepository.getAccentraCredentials();
	}

	@Override
	public Map<String, String> checkDsrMsfBridgeStatus() {
		return provisioningRepository.checkDsrMsfBridgeStatus();
	}

	@Override
	public void saveAccentraCredentials(Map<String, String> credentialPayload) {
		provisioningRepository.saveAccentraCredentials(credentialPayload);
	}

    /**
     * Clear accesspoint Data.
     * 
     * {@inheritDoc}
     */
    @Override
    public void clearAccessPointData(String doorId) {

        // The clear commands are handed over as a plain list, with no sequence number and no Phase
        // argument.
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(clearAccessPointDataCommandList(doorId));
    }

    /**
     * Return list of commands to clear accesspoint data.
     * 
     * @param doorId
     * @return commands
     */
    private List<AccessPointCommand> clearAccessPointDataCommandList(String doorId) {

        // Read-new-logs commands are placed ahead of the clear commands. That way the door's logs
        // are requested before its data is cleared in the list handed to the queue.
        List<AccessPointCommand> accessPointCommands = new ArrayList<AccessPointCommand>();
        accessPointCommands.addAll(reInitCommands.getNewLogs(doorId, false));
        accessPointCommands.addAll(reInitCommands.getClearAccessPointData(doorId, false, false));

        return accessPointCommands;
    }

    @Override
    public void addUser(User internalUser) {
    	// If validation throws, nothing is stored. The add itself goes to the provisionable and
    	// produces no delta or door command.
    	dataModelValidator.validateAddEntity(internalUser, EntityType.USER);
        provisionable.addUser(internalUser);

    }

    @Override
    public void removeUser(String userId) {
        // Only removes the stored user through the provisionable. Unlike removeUserCascading, no
        // delta is calculated or queued.
        provisionable.removeUserById(userId);

    }

    @Override
    public void updateEnhanceModeStatus(BoardSerialNumber boardSerialNumber) {
        // Persists the given board serial record as is. It skips the mode checks and command
        // queueing that changeSerialNumber performs.
        provisionable.changeSerialNumber(boardSerialNumber);

    }

    @Override
    public void removeUserCascading(String userId, UUID sequenceNumber) {
        // The repository's cascading removal returns a delta, which is queued under the caller's
        // sequence number.
        CalculatedDelta changeDelta = provisioningRepository.removeUserCascading(userId);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(changeDelta, sequenceNumber);
    }

    @Override
    @Transactional
    public List<String> removeAllAuthorizationsFromAccessPoint(String doorId, UUID sequenceNumber) {
        // Authorizations covering this door are read once. For each one, the number of doors it
        // covers decides between removing it entirely and only taking this door out of it.
        List<Authorization> authorizationsToBeRemoved = accessControllerRepository.getAuthorizationsForDoor(doorId);
        
        List<String> removedAuthorizationIds = new ArrayList<String>(authorizationsToBeRemoved.size());
        List<AccessPointCommand> addToAccessPointCommands = new LinkedList<>();

        for (Authorization toBeDel : authorizationsToBeRemoved) {
            List<String> accessPoints = accessControllerRepository.getDoorIdsByAuthorization(toBeDel.getId());
            
            CalculatedDelta changeDelta = null;

            // Example: an authorization whose only door is this one gives size 1 and is removed
            // with its delta. One covering this door and two others gives size 3, and only this
            // door is removed from it.
            if (accessPoints.size() == 1) {
                // The only authorized accessPoint is about to be removed,
                // so remove the whole authorization
                changeDelta = provisioningRepository.removeAuthorizationAndCalcDelta(toBeDel.getId());
            } else {
                // just remove the accessPoint from the authorization in our
                // data
                Set<String> removeFromRemaining = Collections.singleton(doorId);
                changeDelta = provisioningRepository.removeAccessPointsFromAuthorization(toBeDel, removeFromRemaining);
            }

            // Each delta is populated and split right away. Commands for all authorizations
            // therefore build up in one list, which is queued in a single call after the loop.
            List<AccessPointCommand> addToCommands = splitDeltaToAccessPointCommands(changeDelta, sequenceNumber);
            addToAccessPointCommands.addAll(addToCommands);
            removedAuthorizationIds.add(toBeDel.getId());
        }
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(addToAccessPointCommands);
        
        // Ids follow the repository's order. When the door has no authorizations, the method
        // returns an empty list and still hands an empty command list to the producer.
        return removedAuthorizationIds;
    }

    @Override
    @Transactional
    public List<OrphanedEntities> deleteAllOrphanEntities(UUID sequenceNumber) {
        //Get list of authorization id which have empty users or empty doors in authorization and remove them
        List<String> authorizationIds = accessControllerRepository.getAllAuthIdsWithEmptyUsersOrEmptyAccessPoints();
        // Stays empty when the repository reports no authorization with empty users or doors. In
        // that case nothing is removed or queued.
        List<OrphanedEntities> removedEntities = new LinkedList<OrphanedEntities>();
        
        if(!authorizationIds.isEmpty()) {
            
            List<String> removedAuthorizationIds = new ArrayList<String>(authorizationIds.size());
            List<AccessPointCommand> addToAccessPointCommands = new LinkedList<>();

            for (String authId : authorizationIds) {
                // Each listed authorization is removed in full and its delta is split immediately.
                // The commands for all of them reach the producer in one call after the loop.
                CalculatedDelta changeDelta = provisioningRepository.removeAuthorizationAndCalcDelta(authId);
                List<AccessPointCommand> addToCommands = splitDeltaToAccessPointCommands(changeDelta, sequenceNumber);
                addToAccessPointCommands.addAll(addToCommands);
                removedAuthorizationIds.add(authId);
            }
            
            messageQueueRequestProducer.addMesssageQueueRequestToQueue(addToAccessPointCommands);
            
            //Build the response of removed authorizations
            OrphanedEntities authEntitiesResponse = new OrphanedEntities();
            authEntitiesResponse.setEntityIds(removedAuthorizationIds);
            authEntitiesResponse.setEntityType(EntityType.AUTHORIZATION);

            removedEntities.add(authEntitiesResponse);
        }
        return removedEntities;
    }

    @Override
    public void modifyUser(User internalUser, UUID sequenceNumber) {
    	// Modify paths share one shape. They validate, let the repository store the change and
    	// return a delta, then queue that delta under the caller's sequence number. The schedule,
    	// day exception, day exception group, day period and access point mode variants below do
    	// the same.
    	dataModelValidator.validateModifyEntity(internalUser, EntityType.USER);
    	CalculatedDelta delta = provisioningRepository.modifyUserAndCalcDelta(internalUser);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void addSchedule(Schedule internalSchedule) {
    	// Adds go to the provisionable without a delta, so this method queues no door command.
    	dataModelValidator.validateAddEntity(internalSchedule, EntityType.SCHEDULE);
        provisionable.addSchedule(internalSchedule);
    }

    @Override
    public void modifySchedule(Schedule internalSchedule, UUID sequenceNumber) {
    	dataModelValidator.validateModifyEntity(internalSchedule, EntityType.SCHEDULE);
    	CalculatedDelta delta = provisioningRepository.modifyScheduleAndCalcDelta(internalSchedule);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void removeScheduleById(String scheduleId) {
        // If validateScheduleForRemoval throws, the schedule stays stored.
        dataModelValidator.validateScheduleForRemoval(scheduleId);
        provisionable.removeScheduleById(scheduleId);
    }

    @Override
    public void addAuthorization(Authorization authorization, UUID sequenceNumber) {
        // Unlike the other plain adds, an authorization add goes through the repository, and the
        // returned delta is queued for its doors.
        dataModelValidator.validateAddEntity(authorization, EntityType.AUTHORIZATION);
    	CalculatedDelta delta = provisioningRepository.addAuthorizationAndCalcDelta(authorization);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void modifyAuthorization(Authorization authorization, UUID sequenceNumber) {
        dataModelValidator.validateModifyEntity(authorization, EntityType.AUTHORIZATION);
    	CalculatedDelta delta = provisioningRepository.modifyAuthorizationAndCalcDelta(authorization);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void removeAuthorizationById(String authorizationId, UUID sequenceNumber) {
        // No validation runs before removal; the repository's delta is queued as returned.
        CalculatedDelta calculatedDelta = provisioningRepository.removeAuthorizationAndCalcDelta(authorizationId);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void addUsersToAuthorization(List<String> userIds, String authorizationId, UUID sequenceNumber) {
    	// The current user count feeds the limit check, and a null user set counts as 0. Example:
    	// 3 existing users plus 2 requested ids pass 5 to the validator. Ids already in the
    	// authorization are counted again, so 3 existing plus a request naming one of them gives
    	// 4.
    	Authorization authorization = accessControllerRepository.getAuthorizationById(authorizationId);
    	Set<String> userIdsExisting = authorization.getUsers();
    	int usersExistingSize = (userIdsExisting != null) ? userIdsExisting.size() : 0;

        // Missing entities are reported as a map keyed by entity type. Only the USER entry is
        // rethrown, as UnknownIdentitiesException, so callers get the unknown user ids.
        try {
        	dataModelValidator.validateThatEntitiesExist(EntityType.USER, userIds);
        } catch (MissingEntitiesException exception) {
            LOGGER.error("MissingEntitiesException :{}",exception);
            throw new UnknownIdentitiesException(exception.getEntities().get(EntityType.USER), EntityType.USER);
        }
        // Validate the authorization against the resulting number of users
        dataModelValidator.validateAuthorizationForAddUsersToAuthorization(authorization, userIds.size() + usersExistingSize);
        CalculatedDelta calculatedDelta = provisioningRepository.addUsersToAuthorizationAndCalcDelta(userIds, authorization);

        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void removeUsersFromAuthorization(String authorizationId, UUID sequenceNumber, List<String> usersToBeRemoved) {
        Authorization authorization = accessControllerRepository.getAuthorizationById(authorizationId);
        dataModelValidator.validateUsersExistsInAuthorization(authorization, usersToBeRemoved);
        CalculatedDelta calculatedDelta = provisioningRepository.removeUsersFromAuthorization(authorization,
                usersToBeRemoved);

        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void addAccessPointsToAuthorization(List<String> accessPointIds, String authorizationId, UUID sequenceNumber) {
        Authorization authorization = accessControllerRepository.getAuthorizationById(authorizationId);
        // A read-only copy of the door ids already in the authorization, taken before the
        // repository call. The validator therefore compares against the state before the add.
        Set<String> accesspointIdsExisting = Collections.unmodifiableSet(new HashSet<String>(authorization.getAuthorizedDoorIds()));

        try {
        	dataModelValidator.validateThatEntitiesExist(EntityType.ACCESSPOINT, accessPointIds);
        } catch (MissingEntitiesException e) {
            LOGGER.error("MissingEntitiesException :{}",e);
            throw new UnknownIdentitiesException(e.getEntities().get(EntityType.ACCESSPOINT), EntityType.ACCESSPOINT);
        }

        // Validate the given list of AccessPoints
        dataModelValidator.validateAuthorizationForAddAccessPointsToAuthorization(accessPointIds, accesspointIdsExisting,
                authorization);
        // The HashSet collapses duplicate ids before the repository sees them. The validator above
        // received the list as given.
        CalculatedDelta calculatedDelta = provisioningRepository.addAccessPointsToAuthorization(new HashSet<String>(accessPointIds),
                authorization);

        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void removeAccessPointsFromAuthorization(Authorization authorization, List<String> doorIds, UUID sequenceNumber) {
        // No validation runs here; the caller supplies the loaded authorization. Duplicate door
        // ids collapse in the set.
        CalculatedDelta calculatedDelta = provisioningRepository.removeAccessPointsFromAuthorization(authorization,
                new HashSet<String>(doorIds));

        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void addDayException(DayException dayException) {
    	dataModelValidator.validateAddEntity(dayException, EntityType.DAYEXCEPTION);
        provisionable.addDayException(dayException);
    }

    @Override
    public void modifyDayException(DayException internalDayExecption, UUID sequenceNumber) {
    	dataModelValidator.validateModifyEntity(internalDayExecption, EntityType.DAYEXCEPTION);
    	CalculatedDelta delta = provisioningRepository.modifyDayExceptionAndCalcDelta(internalDayExecption);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void removeDayException(String dayExceptionId) {
        // Removal goes straight to the provisionable, without the validation step that schedule
        // removal has.
        provisionable.removeDayException(dayExceptionId);
    }

    @Override
    public void addDayExceptionGroup(DayExceptionGroup dayExecptionGroup) {
    	dataModelValidator.validateAddEntity(dayExecptionGroup, EntityType.DAYEXCEPTIONGROUP);
        provisionable.addDayExceptionGroup(dayExecptionGroup);
    }

    @Override
    public void modifyDayExceptionGroup(DayExceptionGroup dayExecptionGroup, UUID sequenceNumber) {
    	dataModelValidator.validateModifyEntity(dayExecptionGroup, EntityType.DAYEXCEPTIONGROUP);
    	CalculatedDelta calculatedDelta = provisioningRepository.modifyDayExceptionGroupAndCalcDelta(dayExecptionGroup);

        messageQueueRequestProducer.addMesssageQueueRequestToQueue(calculatedDelta, sequenceNumber);
    }

    @Override
    public void addAccessPointMode(AccessPointMode internalAccessPointMode, UUID sequenceNumber) {
        dataModelValidator.validateAddEntity(internalAccessPointMode, EntityType.ACCESSPOINTMODE);
        CalculatedDelta delta = provisioningRepository.addAccessPointModeAndCalcDelta(internalAccessPointMode);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void modifyAccessPointMode(AccessPointMode internalAccessPointMode, UUID sequenceNumber) {
        dataModelValidator.validateModifyEntity(internalAccessPointMode, EntityType.ACCESSPOINTMODE);
        CalculatedDelta delta = provisioningRepository.modifyAccessPointModeAndCalcDelta(internalAccessPointMode);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void removeAccessPointMode(String accessPointModeId, UUID sequenceNumber) {
        CalculatedDelta delta = provisioningRepository.removeAccessPointModeAndCalcDelta(accessPointModeId);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    /**
     * Sends messages to initiate reinitialization of an access point.
     * 
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void reInitializeAccessPoint(String doorId, UUID sequenceNumber, boolean fullReset) {
        // Get the commands to remove configuration data in the selected
        // access point
    	List<AccessPointCommand> accessPointCommandList = reInitCommands
                .firmwareTamperedReInitAccessPointCommands(doorId, fullReset);

        // Get the commands containing all data that should be in the selected access point
        accessPointCommandList.addAll(reloadAccessPointProvisioningDataCommandList(doorId, sequenceNumber));

        // Get the command that reads and updates the access point attributes the middleware holds.
        accessPointCommandList.add(reInitCommands.getReadAttributesCommand(doorId, false, true));

        // Get the command to wait for and update the status tag of the door.
        accessPointCommandList.add(reInitCommands.getReadAttributesStatusCommand(doorId, false));

        // Commands are handed over in one call, in this order: the firmware-tampered reset set,
        // the full provisioning data, the attribute read, then the status read.
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(accessPointCommandList);
    }

    @Override
    public void removeDayExceptionGroup(String dayExceptionGroupId) {
        provisionable.removeDayExceptionGroup(dayExceptionGroupId);
    }

    @Override
    public void addDayPeriod(DayPeriod dayPeriod) {
    	dataModelValidator.validateAddEntity(dayPeriod, EntityType.DAYPERIOD);
        provisionable.addDayPeriod(dayPeriod);
    }

    @Override
    public void modifyDayPeriod(DayPeriod dayPeriod, UUID sequenceNumber) {
    	dataModelValidator.validateModifyEntity(dayPeriod, EntityType.DAYPERIOD);
    	CalculatedDelta delta = provisioningRepository.modifyDayPeriodAndCalcDelta(dayPeriod);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(delta, sequenceNumber);
    }

    @Override
    public void removeDayPeriod(String dayPeriodId) {
        provisionable.removeDayPeriod(dayPeriodId);
    }

    /**
     * A method to clear all provisioning data from the database as well as data laying on the queues, and put up a ReInitialize queue for all doors to the queue.
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void clearAll(UUID sequenceNumber)  {
        // Remove all Persisted Provisioning Data and Lookup all access points
        Long inTime = System.currentTimeMillis();
        // Truncation runs first and returns every door id. The re-init loop below still needs
        // those ids after the provisioning data is gone.
        List<String> allAccessPoints = provisioningRepository.removeAllProvisioningAndLookupAllDoors();
        LOGGER.warn("CLEAR_ALL-Truncate time (ms) : {} ",System.currentTimeMillis()-inTime);


        // Remove all data from the queue
        inTime = System.currentTimeMillis();
        // The purge runs before the new commands are added below, so only commands queued earlier
        // are removed.
        queueClient.purgeAllMessages();
        LOGGER.warn("CLEAR_ALL-CommandQueueTable time (ms): {} ",System.currentTimeMillis()-inTime);

        // Each of the three timing logs measures one phase (truncate, purge, re-init) from its own
        // reset of inTime.
        inTime = System.currentTimeMillis();
        List<AccessPointCommand> accessPointCommands = new LinkedList<AccessPointCommand>();

        // Add ReInitialize Messages to the queue
        for (String doorId : allAccessPoints) {
            accessPointCommands.addAll(reInitCommands.getNewLogs(doorId, false));
            accessPointCommands.addAll(reInitCommands.getClearAccessPointData(doorId, false, false));
            accessPointCommands.add(reInitCommands.getReadAttributesStatusCommand(doorId, false));
            doorEventInterface.updateReloadReason(doorId,AccessPointReloadReason.CLEAR_ALLACCESSPOINT);
        }
        
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(accessPointCommands);
        LOGGER.warn("CLEAR_ALL-Command ReInitialize time (ms): {} ",System.currentTimeMillis()-inTime);
    }

    @Override
    @Transactional
    public void removeAllProvisioningAndLookupAllDoors() {
        // Unlike clearAll, this only removes stored provisioning data. The returned door list is
        // dropped, and no queue purge or re-init follows.
        provisioningRepository.removeAllProvisioningAndLookupAllDoors();
    }

    @Override
    @Transactional
    public void reloadAccessPointProvisioningData(String doorId, boolean resetLockConfiguraion, UUID sequenceNumber, boolean resetFullNVRAM) {
        // Add ReInitialize Command and all provisioning data commands to the
        // queue
    	doorEventInterface.isAccessPointConfirmed(doorId);
		// The method returns without purging or queueing when any of these three checks holds. One
		// of them applies to every door whenever the validator reports an OTA tool install.
		if (doorEventInterface.isAccessPointMedecoCylinder(doorId) || dataModelValidator.isDSRInstalledAsOTATool()
				|| doorEventInterface.isAccessPointMsfOffline(doorId)) {
			return;
		}
		// If a RELOAD command is already queued for this access point, do not queue it again.
		if (doorEventInterface.isAlreadyCommandExists(doorId, Arrays.asList(CommandType.RELOAD_ACCESS_POINT), Phase.PROVISIONING, null)) {
			// The duplicate-reload check runs before the purge below. When a reload is already
			// queued, the door's other queued commands are therefore left as they are.
			LOGGER.warn("Reload already queued for this access point :: " + doorId + " Hence returning without queing it again and purging rest commands");
			return;
		}
		try {
			// Queued commands for this door are purged before the reload set is built, so earlier
			// queued commands are not mixed with it.
			queueClient.purgeMessagesForSubject(doorId);
		} catch (DsrQueueRuntimeException e) {
			LOGGER.error("DsrQueueRuntimeException :{}",e);
			String statusDescription = "Failed to purge command queue for access point ID : " + doorId + " when performing reload.";
			setDoorOutOfSynch(doorId, statusDescription);
			throw new PurgeAccessPointCommandQueueFailureException(statusDescription);
		}
        // if reset lockconfiguration flag is false, drop the lock configuration command;
		// on a full NVRAM reset, drop the log and prox table reads
		List<AccessPointCommand> commandList = reInitCommands.reInitializeAccessPointCommands(doorId, resetFullNVRAM);
		// Filter trace: resetLockConfiguraion false and resetFullNVRAM false drops only
		// SET_LOCK_CONFIGURATION. resetFullNVRAM true also drops GET_NEW_LOGS and GET_PROX_TABLE.
		// Lock reset true with no full NVRAM reset skips the loop and keeps every command.
		if (!resetLockConfiguraion || resetFullNVRAM) {
			Iterator<AccessPointCommand> commands = commandList.iterator();
			while (commands.hasNext()) {
				AccessPointCommand command = (AccessPointCommand) commands.next();
				if ((!resetLockConfiguraion && CommandType.SET_LOCK_CONFIGURATION.equals(command.getCommandType()))
						|| (resetFullNVRAM && CommandType.GET_NEW_LOGS.equals(command.getCommandType())) || (resetFullNVRAM&&CommandType.GET_PROX_TABLE.equals(command.getCommandType()))) {
					commands.remove();
				}
			}
		}
        // The full provisioning data follows the filtered re-init commands, then a status read,
        // then a closing RELOAD_ACCESS_POINT command. That command type in the PROVISIONING phase
        // is what the duplicate check above looks for.
        commandList.addAll(reloadAccessPointProvisioningDataCommandList(doorId, sequenceNumber));
        commandList.add(reInitCommands.getReadAttributesStatusCommand(doorId, false));

        AccessPointCommand reloadAccessPoint = new AccessPointCommand(doorId, CommandType.RELOAD_ACCESS_POINT, DsrUidGenerator.NO_UUID, false);
        commandList.add(reloadAccessPoint);
        // Housekeeping commands go in the INIT phase and the reload list in PROVISIONING, as two
        // separate producer calls, before the housekeeper is told about the door.
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(reInitCommands.getHouskeepingCommands(doorId), Phase.INIT);
        messageQueueRequestProducer.addMesssageQueueRequestToQueue(commandList, Phase.PROVISIONING);
        //enqueue a task to the houseKeeper to check the status of the access point after the reload
        houseKeeper.enqueStatusForAccessPoint(doorId);
    }
    
    /**
     * Force Synchronize Lock when lock is updated using Legacy Ota Tool.
     */
    @Override
    @Transactional
    public void forceSynchAccessPointOnOTA(String doorId) {
        doorEventInterface.isAccessPointConfirmed(doorId);
        // Uses the same door exclusions as reload, without the OTA tool check. This method queues
        // no commands; it only purges and resets status.
        if (doorEventInterface.isAccessPointMedecoCylinder(doorId) || doorEventInterface.isAccessPointMsfOffline(doorId)) {
            return;
        }
        try {
            LOGGER.info("Purging all queued commands when lock is resynched.");
            // Uses purgeAllMessagesForSubject, not the purgeMessagesForSubject that reload uses.
            // The two status resets run only if the purge returns normally.
            queueClient.purgeAllMessagesForSubject(doorId);
            
            LOGGER.info("Setting the lock status to synchronized when lock is resynched.");
            //Set the status back to SYNCHRONIZED
            doorEventInterface.resetDoorStatus(doorId);
          //Reset the upgrade status in case of an interrupted OTA update. 
          doorEventInterface.resetDoorUpgradeStatus(doorId);
        } catch (DsrQueueRuntimeException e) {
            LOGGER.error("DsrQueueRuntimeException :{}",e);
            String statusDescription = "Failed to purge command queue for access point ID : " + doorId + " when performing reload.";
            setDoorOutOfSynch(doorId, statusDescription);
            throw new PurgeAccessPointCommandQueueFailureException(statusDescription);
        }
    }

    /**
     * Provides an AccessPointCommand list containing all provisioning data to a selected access point.
     * 
     * @param doorId,  identification of the intended access point
     * @return accesspoint command list
     */
     private List<AccessPointCommand> reloadAccessPointProvisioningDataCommandList(String doorId, UUID sequenceNumber) {
        // Builds the complete data set for one door. A reload-all delta calculator yields the
        // door's full data, which is populated and split the same way as a change delta.
        List<AccessPointCommand> commandList = new LinkedList<AccessPointCommand>();

        // Create delta with everything initially
        CalculatedDelta calcDelta = deltaCalculatorFactory.createReloadAllDeltaCalculator(doorId).calculateDelta();
        // Validate.notNull throws IllegalArgumentException with this message when the calculator
        // returns null.
        Validate.notNull(calcDelta, "Calculated Data must not be null");

        // The same disabled id list is passed to both the populator and the translator.
        List<String> disabledAccessPointIds = doorEventInterface.getDisabledAccessPointIds();
        // Populate the populatable data objects.
        accessPointDeltaDataPopulator.populate(calcDelta, disabledAccessPointIds);

        // Split delta to commands for each access point
        commandList.addAll(translator.splitToCommands(calcDelta, disabledAccessPointIds, sequenceNumber));

        return commandList;
    }

     /**
      * Puts the set lock configuration command for an access point on the message queue.
      */
     public void setLockConfiguration(String doorId) {
         // Queues a single SET_LOCK_CONFIGURATION command for the door, built with NO_UUID, as a
         // plain list.
         messageQueueRequestProducer.addMesssageQueueRequestToQueue(setLockConfigurationCommandList(doorId));
     }

     /**
      * Provides an AccessPointCommand list containing the set lock configuration command for a selected access point.
      * 
      * @param doorId,  identification of the intended access point
      * @return accesspoint command list
      */
     private List<AccessPointCommand> setLockConfigurationCommandList(String doorId) {
         AccessPointCommand command = new AccessPointCommand(doorId, CommandType.SET_LOCK_CONFIGURATION, DsrUidGenerator.NO_UUID);
         // Arrays.asList returns a fixed-size list, so callers cannot append to it.
         return Arrays.asList(command);
     }

     /**
      * {@inheritDoc}
      */
     @Override
     public void reInitializeConfirmedLockConfigurations(String doorType, List<String> lockTypes, boolean resetLocks, List<Integer> features, ConfigItemType type) {
         List<String> doorList = null;
		// FILTER and ALARM items target confirmed doors of doorType, and lockTypes then narrows
		// that list. Example: doors [a,b,c] with lockTypes [b] give [b] when resetLocks is true
		// and [a,c] when it is false. A null lockTypes leaves the list whole. Other item types go
		// to every confirmed door and ignore lockTypes, resetLocks and doorType.
		if (ConfigItemType.FILTER == type || ConfigItemType.ALARM == type) {
			doorList = doorEventInterface.listAllConfirmAccessPointIdsByDoorType(doorType);
			if (null != lockTypes) {
				if (resetLocks) {
					doorList.retainAll(lockTypes);
				} else {
					doorList.removeAll(lockTypes);
				}
			}
		} else {
			doorList = doorEventInterface.listAllConfirmAccessPointIds();
		}
         // Each door's lock configuration command is sent directly on the queue client in
         // PROVISIONING, bypassing the producer. The door's queue is verified right after.
         for (String doorID : doorList) {
             AccessPointCommand accessPointCommand = reInitCommands.getLockConfigurationCommands(doorID, features, type);
             queueClient.sendMessage(accessPointCommand, Phase.PROVISIONING);
             doorEventInterface.verifyQueue(doorID);
         }
     }

    /**
     * Sends provisioning data to a queue.
     * 
     * @param calculatedDelta
     */
    private void sendDeltaToMessageQueue(CalculatedDelta calculatedDelta, UUID sequenceNumber) {
        // Splits the delta here and sends the resulting commands straight to the queue client.
        List<AccessPointCommand> accessPointCommandList = splitDeltaToAccessPointCommands(calculatedDelta,sequenceNumber);
        sendCommandListToMessageQueue(accessPointCommandList);
    }

    /**
     * Translates a CalculatedDelta object and translates it into AccessPointCommands and also populates it with necessary data.
     * 
     * @param changeDelta
     * @return
     */
    private List<AccessPointCommand> splitDeltaToAccessPointCommands(CalculatedDelta changeDelta, UUID sequenceNumber) {
        // A null delta is rejected with IllegalArgumentException before any door lookup or
        // population.
        Validate.notNull(changeDelta, "Calculated Data must not be null");

        // Get list of disabled door IDs
        List<String> disabledDoorIds = doorEventInterface.getDisabledAccessPointIds();
        // Populate the populatable data objects.
        accessPointDeltaDataPopulator.populate(changeDelta, disabledDoorIds);

        // Split delta to commands for each door
        return translator.splitToCommands(changeDelta, disabledDoorIds, sequenceNumber);
    }

    /**
     * Puts access point commands in the list to the message queue.
     * 
     * @param accessPointCommandList
     */
    private void sendCommandListToMessageQueue(List<AccessPointCommand> accessPointCommandList) {
        // An empty list returns early, so there is neither a send nor any status verification.
        if (accessPointCommandList.isEmpty()) {
            return;
        }

        queueClient.sendMessage(accessPointCommandList, Phase.PROVISIONING);

        // Verification runs once per distinct door, not once per command. Example: five commands
        // for two doors give two verifyQueue calls.
        Set<String> accessPointIdSet = getAccessPointIds(accessPointCommandList);
        updateAccessPointStatus(accessPointIdSet);
    }

    /**
     * Updates status for all provided access point Ids.
     * 
     * @param accessPointIdSet
     */
    private void updateAccessPointStatus(Set<String> accessPointIdSet) {
        for (String doorId : accessPointIdSet) {
            // Set the status of the door
        	 doorEventInterface.verifyQueue(doorId);
        }
    }

    /**
     * Extracts all access point ids in access point command list to a Set.
     * 
     * @param accessPointCommandList
     * @return Set<String> containing all access point ID's from the list of AccessPointCommands.
     */
    private Set<String> getAccessPointIds(List<AccessPointCommand> accessPointCommandList) {
        Set<String> accessPointIds = new HashSet<String>();
        for (AccessPointCommand accessPointCommand : accessPointCommandList) {
            accessPointIds.add(accessPointCommand.getAccessPointId());
        }
        return accessPointIds;
    }

    private void setDoorOutOfSynch(String doorId, String statusDescription) {
        // Marks the door OUT_OF_SYNC_INTERNAL with a null second argument and the given
        // description. Both purge failure paths use it.
        doorEventInterface.setDoorOutOfSynch(doorId,null, SynchronizationStatus.OUT_OF_SYNC_INTERNAL,statusDescription );
    }

    /**
     * Sets the QueueClient bean to be referenced in this service.
     * 
     * @param queueClient
     */
    public void setQueueClient(QueueClient<AccessPointCommand> queueClient) {
        this.queueClient = queueClient;
    }

    /**
     * Sets the Provisionable bean to be referenced in this service.
     * 
     * @param provisionable
     */
    public void setProvisionable(AccessControlProvisionable provisionable) {
        this.provisionable = provisionable;
    }

    /**
     * Sets the DeltaCalculatorFactory bean.
     * 
     * @param deltaCalculatorFactory
     */
    public void setDeltaCalculatorFactory(DeltaCalculatorFactory deltaCalculatorFactory) {
        this.deltaCalculatorFactory = deltaCalculatorFactory;
    }

    
    
    public void setDataModelValidator(DataModelValidator dataModelValidator) {
		this.dataModelValidator = dataModelValidator;
	}

	/**
     * Package private in order to give the possibility for unit testing to replace the translator.
     * 
     * @param newTranslator
     */
    void setTranslator(AccessPointDeltaToAccesspointCommandTranslator newTranslator) {
        // Package-private so tests can swap the translator created when the field is initialized.
        this.translator = newTranslator;
    }

    /**
     * Sets the ProvisioningRepository bean.
     * 
     * @param provisioningRepository
     */
    public void setProvisioningRepository(ProvisioningRepository provisioningRepository) {
        this.provisioningRepository = provisioningRepository;
    }

    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }

    /**
     * Sets the AccessPointDeltaDataPopulator bean.
     * 
     * @param accessPointDeltaDataPopulator
     */
    public void setAccessPointDeltaDataPopulator(AccessPointDeltaDataPopulator accessPointDeltaDataPopulator) {
        this.accessPointDeltaDataPopulator = accessPointDeltaDataPopulator;
    }

    public void setAccessControllerRepository(AccessControllerRepository accessControllerRepository) {
        this.accessControllerRepository = accessControllerRepository;
    }

    public void setReInitCommands(AccessPointReInitCommandsManager reInitCommands) {
        this.reInitCommands = reInitCommands;
    }
    
    public void setHouseKeeper(HouseKeeper houseKeeper) {
        this.houseKeeper = houseKeeper;
    }

	@Override
	@Transactional
	public void addCardholder(Cardholder internalCardholder) {
		LOGGER.info("start addCardholder");
		dataModelValidator.validateAddEntity(internalCardholder, EntityType.CARDHOLDER);
        provisionable.addCardholder(internalCardholder);
        LOGGER.info("end addCardholder");
		
	}

	@Override
	@Transactional
	public void modifyCardholder(Cardholder internalCardholder) {
		LOGGER.info("start modifyCardholder");
		// Acts as an upsert: if validation or the modify raises UnknownIdentityException, the
		// cardholder is added instead. Other exceptions propagate.
		try{
			dataModelValidator.validateModifyEntity(internalCardholder, EntityType.CARDHOLDER);
			provisionable.modifyCardholder(internalCardholder);
		}
		catch(UnknownIdentityException ex)
		{
			 LOGGER.error("UnknownIdentityException modifyCardholder :{}",ex);
			 LOGGER.info("UnknownIdentityException modifyCardholder");
			 // The add runs inside the same transaction as the failed modify attempt.
			 provisionable.addCardholder(internalCardholder);	
		}
		LOGGER.info("end modifyCardholder");
		
	}

	@Override
	@Transactional
	public void removeCardholder(Cardholder internalCardholder) {
		LOGGER.info("start removeCardholder");
		provisionable.removeCardholder(internalCardholder);
	    LOGGER.info("end removeCardholder");
		
	}
	
	public void setMessageQueueRequestProducer(MessageQueueRequestProducer messageQueueRequestProducer) {
		this.messageQueueRequestProducer = messageQueueRequestProducer;
	}

	/*
	 * Method is to add the model given to Message Queue for Enhanced Mode.
	 */
	@Override
	public void addToEnhancedModeQueue(boolean applyToAll, List<String> accessPointIds, boolean enableEnhancedMode) {
		LOGGER.info("Adding Enable/Disable EnhancedMode data to Queue.");
		// Precedence: applyToAll alone is enough; otherwise the id list must be non-null and
		// non-empty. Example: applyToAll false with an empty list queues nothing.
		if(applyToAll || null != accessPointIds && !accessPointIds.isEmpty() ){
			ModifySerialNumberDto modifySerialNumberDto = new ModifySerialNumberDto(enableEnhancedMode, accessPointIds, applyToAll);
			messageQueueRequestProducer.addMesssageToEnhancedQueue(modifySerialNumberDto);
		}
		
	}
	
	private boolean isNonLegacyLockForEnhancedMode(String firmwareVersion, String serialNumber, boolean isEnableEnhancedMode) {
		// True only when the firmware type is CURRENT and the serial is not yet in the requested
		// mode. Enabling needs a serial outside enhanced mode, and disabling needs one in enhanced
		// mode.
		boolean isCXLock = ( (SerialNumber.FirmwareVersionType.CURRENT == FIRMWARE.findFirmwareVersionType( firmwareVersion)));
		SerialNumber serialNumberData = new SerialNumber(serialNumber);
		return (isCXLock && (isEnableEnhancedMode ? !serialNumberData.isEnhancedMode() : serialNumberData.isEnhancedMode()));
	}

	@Override
	@Transactional
	public void updateOneTimeAuthUseCount(String accessPointId, String userId) {
		provisionable.updateOneTimeAuthUseCount(accessPointId, userId);
	}
	
	/*
	 * Method to process the request for enabling or disabling Enhanced mode.
	 * Call the mutator method to perform the action for enhanced mode
	 */
	@Override
	public boolean modifySerialNumber(ModifySerialNumberDto modifySerialNumberDto) {
		LOGGER.info("Calling modifySerialNumber method.");
		
		// Exactly one action goes in the list, ENABLE_ENHANCED_MODE or DISABLE_ENHANCED_MODE. The
		// matching log code is chosen alongside it for failure events.
		List<BoardSerialNumberBitStatus> actionsToBePerformed = new ArrayList<BoardSerialNumberBitStatus>();
		actionsToBePerformed.add(modifySerialNumberDto.isEnableEnhancedMode() ? BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE : BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE);
		LogCode logCode = modifySerialNumberDto.isEnableEnhancedMode() ? LogCode.ACCESSPOINT_ENABLE_ENHANCED_MODE : LogCode.ACCESSPOINT_DISABLE_ENHANCED_MODE;
		List<String> accessPointIds = modifySerialNumberDto.getAccessPointIds();
		// With applyToAll, the door list is first filtered to doors that need a change. Doors
		// already in the requested mode are skipped rather than reported as failures.
		if (modifySerialNumberDto.isApplyToAll()) {
			// Apply to all.
			List<Door> doors = doorEventInterface.listAccessPoints().stream()
					.filter(door -> (this.isNonLegacyLockForEnhancedMode(door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION), door.getSerialNumber(), modifySerialNumberDto.isEnableEnhancedMode())))
					.collect(Collectors.toList());
			for (Door door : doors) {
				// A failure on one door is logged and reported as a failure event, and the loop
				// continues with the next door.
				try {
					preProcessingOfModifySerialNumber(actionsToBePerformed, door);
				} catch (Exception e) {
					LOGGER.error("Exception :"+e);
					sendFailureEvent(logCode, door.getId(), door, e);
				}
			}
		} else {
			// Apply to specific access points.
			for (String accessPointId : accessPointIds) {
				// If the lookup itself throws, door stays null. No failure event is sent for that
				// id; only the error log records it.
				Door door = null;
				try {
					door = getDoorFromDB(accessPointId);
					preProcessingOfModifySerialNumber(actionsToBePerformed, door);
				} catch (Exception e) {
					LOGGER.error("Exception :"+e);
					if (null != door) {
						sendFailureEvent(logCode, accessPointId, door, e);
					}
				}
			}
		}
		// Returning true may not have much value.  Might need to change the return type to void.
		return true;
	}

	/**
	 * Logs the unknown id and rethrows UnknownIdentityException. Any other exception passes
	 * through without this log.
	 */
	private Door getDoorFromDB(String accessPointId) {
		Door door = null;
		try {
			 door = doorEventInterface.getAccessPoint(accessPointId);
		} catch (UnknownIdentityException uie) {
			LOGGER.error("AccessPoint not found in DB having Id :"+accessPointId);
			throw uie;
		}
		return door;
	}

	/**
	 * Works out the serial the door should end with. It stays unchanged when the door already has
	 * the requested enhanced bit; otherwise it is converted by
	 * convertSerialNumberToNormalOrEnhancedMode, which serves both directions.
	 */
	private void preProcessingOfModifySerialNumber(List<BoardSerialNumberBitStatus> actionsToBePerformed, Door door) {
		String newSerialNumber;
		if (actionsToBePerformed.contains(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE)) {
			// The serial number currently matches the mode that we need to set,
			// so no changes are required.
			if (new SerialNumber(door.getSerialNumber()).isEnhancedMode()) {
				// When the door has SERIAL_NUMBER_INTERNAL, passing an unchanged serial on makes
				// changeSerialNumber throw the already-in-mode error, unless a
				// MODIFY_SERIAL_NUMBER command is still queued for the door.
				newSerialNumber = door.getSerialNumber();
			} else {
				newSerialNumber = SerialNumberUtils.convertSerialNumberToNormalOrEnhancedMode(door.getSerialNumber());
			}
			
		}
		else if (!new SerialNumber(door.getSerialNumber()).isEnhancedMode()) {
			// The serial number currently matches the mode that we need to set,
			// so no changes are required.
			newSerialNumber = door.getSerialNumber();
			
		} else {
			newSerialNumber = SerialNumberUtils.convertSerialNumberToNormalOrEnhancedMode(door.getSerialNumber());
		}
		// changeSerialNumber runs first and may throw, which skips the update below. On success,
		// the door record gets the new serial with flag FALSE and no door type.
		changeSerialNumber(door, newSerialNumber, actionsToBePerformed);

		doorEventInterface.updateAccessPoint(door.getId(), newSerialNumber, Boolean.FALSE, null);
	}

	private void sendFailureEvent(LogCode logCode, String accessPointId, Door door, Exception e) {
		// The failure event is a GENERAL log entry with access point origin, carrying STATUS
		// FAILURE, the door's serial and the exception message. It is sent as a DsrEventMessage
		// addressed to that access point.
		LogEntryBuilder builder = new LogEntryBuilder(LogFamily.GENERAL, // log family
				logCode, // event code
				LogOrigin.accessPointOrigin(accessPointId), // origin object
				new Date()); // time
		builder.addStringData("STATUS", "FAILURE");
		builder.addStringData("SERIAL_NUMBER", (door != null ? door.getSerialNumber() : ""));
		builder.addStringData("ERROR_MSG", e.getMessage());

		LogEntry logEntry = builder.getLogEntry();
		doorEventInterface.sendEvent(new DsrEventMessage(logEntry),accessPointId);
	}
	
	/*
	 * Method to update the serial number of a lock and to insert a command to Command Queue to change the serial Number.
	 */
	@Override
	public void changeSerialNumber(Door door,  String newSerialNumber, List<BoardSerialNumberBitStatus> actionsToBePerformed) {
		LOGGER.info("Calling method changeSerialNumber");
		// A door without SERIAL_NUMBER_INTERNAL is updated directly with the new serial, flag TRUE
		// and the parsed door type. No board serial record or command is created.
		if (null == door.getDoorAttributes().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL)) {	
			SerialNumber serialNumber = SerialNumberParser.parseSerial(newSerialNumber);
			doorEventInterface.updateAccessPoint(door.getId(), newSerialNumber, Boolean.TRUE, serialNumber.getDoorType());
			return;
		}
		
		// Only ENABLE_ENHANCED_MODE or DISABLE_ENHANCED_MODE counts as an enhanced-mode action.
		// Lists holding neither skip the already-in-mode checks below.
		boolean isEnhancedModeAction = actionsToBePerformed.contains(BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE) || actionsToBePerformed.contains(BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE);
		
		// The target mode is read from the new serial itself, not from the requested action.
		boolean enableEnhancedMode = new SerialNumber(newSerialNumber).isEnhancedMode();
		String oldInternalSerialNumber = null;
		
		// A non-null result is an existing board serial record, and its old internal serial takes
		// precedence over the door attribute.
		BoardSerialNumber boardSerialNumber = dataModelValidator.validateAccessPointIdForEnhancedMode(door.getId(),door, actionsToBePerformed);
		if(boardSerialNumber!=null){
			oldInternalSerialNumber = boardSerialNumber.getOldInternalSerialNumber();
		}else{
			oldInternalSerialNumber = (String) door.getDoorAttributes().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
		}
		
		// Mode priority: REPLACE_SERIAL_NUMBER anywhere in the list wins. CHANGE_POWERED_TYPE wins
		// only as the sole action. Otherwise the new serial's enhanced bit picks the mode.
		// Example: [CHANGE_POWERED_TYPE, DISABLE_ENHANCED_MODE] has size 2, so a new serial in
		// normal mode gives DISABLE_ENHANCED_MODE.
		BoardSerialNumberBitStatus enhancedModeType = actionsToBePerformed.contains(BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER)   ? BoardSerialNumberBitStatus.REPLACE_SERIAL_NUMBER :
			(actionsToBePerformed.contains(BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE) && actionsToBePerformed.size() == 1) ? BoardSerialNumberBitStatus.CHANGE_POWERED_TYPE : 
				enableEnhancedMode ? BoardSerialNumberBitStatus.ENABLE_ENHANCED_MODE : BoardSerialNumberBitStatus.DISABLE_ENHANCED_MODE;
		List<CommandType> listCommandType =new ArrayList<>();
		listCommandType.add(CommandType.MODIFY_SERIAL_NUMBER);
		SerialNumber serialNumber = new SerialNumber(door.getSerialNumber());
		// The request is rejected when the new and current serials are both enhanced, or both
		// normal in the next check, and no MODIFY_SERIAL_NUMBER is queued. If one is queued, the
		// request goes ahead, and the PENDING branch below purges the earlier command.
		if(enableEnhancedMode && serialNumber.isEnhancedMode() && 
				!doorEventInterface.isAlreadyCommandExists(door.getId(),listCommandType, null, null) && isEnhancedModeAction) {
			LOGGER.error("AccessPoint having id :"+door.getId()+" is already in Enhanced Mode");
			throw new EntityDataValidationException(EntityType.ACCESSPOINT,door.getId(),"AccessPoint having id :"+door.getId()+" is already in Enhanced Mode");
		}
		if(!enableEnhancedMode && !serialNumber.isEnhancedMode() && 
				!doorEventInterface.isAlreadyCommandExists(door.getId(),listCommandType, null, null) && isEnhancedModeAction) {
			LOGGER.error("AccessPoint having id :"+door.getId()+" is already in Normal Mode");
			throw new EntityDataValidationException(EntityType.ACCESSPOINT,door.getId(),"AccessPoint having id :"+door.getId()+" is already in Normal Mode");
		}
		
		// A PENDING record is reused, and its queued MODIFY_SERIAL_NUMBER commands for this door
		// are purged. Otherwise a fresh record is started, taking the old internal serial from the
		// door attribute when the looked-up value is empty.
		if(boardSerialNumber!=null && SerialNumberStatus.PENDING.equals(boardSerialNumber.getSynchStatus())) {
			commandQueueMessageRepository.purgeQueueMessages(door.getId(),CommandType.MODIFY_SERIAL_NUMBER);
		}else {
			boardSerialNumber = new BoardSerialNumber();
			boardSerialNumber.setLockId(door.getId());
			boardSerialNumber.setOldInternalSerialNumber(StringUtils.isNotEmpty(oldInternalSerialNumber) ? oldInternalSerialNumber : (String) door.getDoorAttributes().get(AccessPointAttribute.SERIAL_NUMBER_INTERNAL)  );
		}
		
		// These fields are set on both reused and new records. Status becomes PENDING, stamped
		// with the current time, before the record is stored.
		boardSerialNumber.setNewSerialNumber(newSerialNumber);
		boardSerialNumber.setMode(enhancedModeType);
		boardSerialNumber.setPowerType(SerialNumberParser.parseSerial(newSerialNumber).getPower().toString());
		boardSerialNumber.setActionsToBePerformed(actionsToBePerformed);
		boardSerialNumber.setSynchStatus(SerialNumberStatus.PENDING);
		boardSerialNumber.setTimestamp(new Timestamp(new Date().getTime()));
		
		//update into BoardSerialNumber
		provisionable.changeSerialNumber(boardSerialNumber);
		
		BoardSerialNumberDto boardSerialNumberDto = new BoardSerialNumberDto(boardSerialNumber);
		//insert command into commandQueue
		List<AccessPointCommand> commands = new ArrayList<>(); 
		// The single command carries a DTO built from the stored record and is queued in the
		// CONFIGURATION phase. The door's queue is verified afterwards.
		commands.add(new AccessPointCommand(door.getId(), CommandType.MODIFY_SERIAL_NUMBER, DsrUidGenerator.NO_UUID,false,boardSerialNumberDto));
		messageQueueRequestProducer.addMesssageQueueRequestToQueue(commands, Phase.CONFIGURATION);
		doorEventInterface.verifyQueue(door.getId());
		
	}

	
	

	public void setCommandQueueMessageRepository(CommandQueueMessageRepository commandQueueMessageRepository) {
		this.commandQueueMessageRepository = commandQueueMessageRepository;
	}

	@Override
	public void clearBoardSerialNumberData(String lockId) {
		provisionable.removeBoardSerialNumberData(lockId);	
	}

	@Override
	@Transactional
	public void bulkAddUser(List<User> users) {
		// Bulk adds store the whole list in one provisionable call inside the transaction. No
		// delta or door command is produced here; door commands for imports come from
		// loadBulkProvisioningData.
		BULK_IMPORT_LOGGER.info("Saving "+users.size() +" users data to DB");
		provisionable.bulkAddUser(users);	
	}

	@Override
	@Transactional
	public void bulkAddDayPeriod(List<DayPeriod> dayPeriods) {
		BULK_IMPORT_LOGGER.info("Saving "+dayPeriods.size() +" dayPeriods data to DB");
		provisionable.bulkAddDayPeriod(dayPeriods);
	}

	@Override
	@Transactional
	public void bulkAddDayException(List<DayException> dayExceptions) {
		BULK_IMPORT_LOGGER.info("Saving "+dayExceptions.size() +" dayExceptions data to DB");
		provisionable.bulkAddDayException(dayExceptions);
	}

	@Override
	@Transactional
	public void bulkAddDayExceptionGroup(List<DayExceptionGroup> dayExceptionGroups) {
		BULK_IMPORT_LOGGER.info("Saving "+dayExceptionGroups.size() +" dayExceptionGroups data to DB");
		provisionable.bulkAddDayExceptionGroup(dayExceptionGroups);
	}

	@Override
	@Transactional
	public void bulkAddSchedule(List<Schedule> schedules) {
		BULK_IMPORT_LOGGER.info("Saving "+schedules.size() +" schedules data to DB");
		provisionable.bulkAddSchedule(schedules);
	}

	@Override
	@Transactional
	public void bulkAddAuthorization(Map<String, ImportedAuthorization> authorizationIdAuthorizationMap,
			Set<String> oldAuthorizationIds, long dbStatusId) {
		Instant before = Instant.now();
		BULK_IMPORT_LOGGER.info("Saving "+oldAuthorizationIds.size() +" authorizations data to DB");
		
		Set<ImportedAuthorization> authorizationsToBeModified = new HashSet<>();
		// Authorizations already stored are merged with the imported ones: types, users and doors
		// are added, while the schedule id and use count are overwritten. Each id in the returned
		// list must be present in the map.
		List<ImportedAuthorization> oldAuthorizations = provisionable.getExistingAuthorizations(oldAuthorizationIds); //authorizations which are already in Db
		
		for (ImportedAuthorization oldAuthorization : oldAuthorizations){
			ImportedAuthorization newAuthorization = authorizationIdAuthorizationMap.get(oldAuthorization.getId());
			oldAuthorization.addAuthorizationTypes(newAuthorization.getAuthorizationTypes());
			oldAuthorization.setScheduleId(newAuthorization.getScheduleId());
			oldAuthorization.addUserIds(newAuthorization.getUserIds());
			oldAuthorization.addDoorIds(newAuthorization.getDoorIds());
			oldAuthorization.setUseCount(newAuthorization.getUseCount());
			authorizationsToBeModified.add(oldAuthorization);
			// Removing each merged id from the caller's map leaves only new authorizations in it,
			// so this call changes the map passed in. Example: map {A,B,C} with A stored leaves
			// {B,C} to insert.
			authorizationIdAuthorizationMap.remove(oldAuthorization.getId()); //We have removed authorzations to be modified from the Map
		}
		Set<ImportedAuthorization> authorizationsToBeInserted = new HashSet<>(authorizationIdAuthorizationMap.values());
		provisionable.bulkAddAuthorization(authorizationsToBeInserted,authorizationsToBeModified);
		
		BulkImportStatus bulkImportStatus = new BulkImportStatus();
		bulkImportStatus.setStatusId(dbStatusId);
		bulkImportStatus.setImportType(BulkImportType.AUTHORIZATIONS);
		// The count set here is the number inserted, not merged, and the status update is asked to
		// increment the count with it.
		bulkImportStatus.setCount(Long.valueOf(authorizationsToBeInserted.size()));
		updateBulkImportStatus(bulkImportStatus, false, true);
		Instant after = Instant.now();
		
		// The logged count is the size of oldAuthorizationIds, not the number inserted.
		BULK_IMPORT_LOGGER.info("Saved "+oldAuthorizationIds.size() +" authorizations data to DB within "+Duration.between(before, after).toMillis()+" milliseconds");
	}
	
	@Override
	public boolean uploadBulkProvisioningDataFile(DataHandler dataHandler, BulkImportType bulkImportType) {
		// The upload is refused with false while an import of this type is in progress. No status
		// row or file is written in that case.
		if(bulkImportSemaphore.isBulkImportAlreadyInProgress(bulkImportType)) {
			return false;
		}else {
			BulkImportStatus bulkImportStatus = new BulkImportStatus();
			bulkImportStatus.setFileName(bulkImportType.getFileName());
			bulkImportStatus.setImportType(bulkImportType);
			bulkImportStatus.setStatus(BulkImportFileStatus.UPLOAD_IN_PROGRESS);
			bulkImportStatus.setUploadTime(new Date());
			// The status returned by the update, not the local object, is carried through the rest
			// of the flow. That object goes to the worker, which reads its status id.
			BulkImportStatus importStatus = updateBulkImportStatus(bulkImportStatus,false,false);
			boolean isFileSuccessfulySaved = false;
			
			LOGGER.info("Saving "+bulkImportType+" file to server directory");
			BULK_IMPORT_LOGGER.info("Saving "+bulkImportType+" file to server directory");
			String bulkImportDirectory = dataModelValidator.getBulkImportDirectory();
			File file = new File(bulkImportDirectory,bulkImportType.getFileName());
			try {
				// Parent directories are created as needed. createNewFile returning false means
				// the file already existed; it is then overwritten by the save.
				file.getParentFile().mkdirs();
				if(file.createNewFile()) {
					LOGGER.info("File ("+file.getName()+") created");
					BULK_IMPORT_LOGGER.info("File ("+file.getName()+") created");
				}
				
				isFileSuccessfulySaved = saveBulkImportFileToDirectory(dataHandler, file);
				
				if(isFileSuccessfulySaved) {
					// After a successful save, files starting with Failed_ and ending with this
					// type's file name are deleted, for example Failed_12_ followed by that name.
					removingPreviousFailedFiles(new File(bulkImportDirectory)
							.listFiles(prevFailedFile->prevFailedFile.isFile() && prevFailedFile.getName()
										.startsWith("Failed_") && prevFailedFile.getName()
										.endsWith(bulkImportType.getFileName())));
					importStatus.setStatus(BulkImportFileStatus.UPLOAD_SUCCESS);
					updateBulkImportStatus(importStatus, false, false);
					// Status path on success: UPLOAD_SUCCESS, then the worker thread starts, then
					// BULK_IMPORT_WAIT is written on the same object the worker updates.
					processBulkProvisioningDataFile(importStatus,bulkImportType);
					importStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_WAIT);
					updateBulkImportStatus(importStatus, false, false);
				}else {
					importStatus.setStatus(BulkImportFileStatus.UPLOAD_FAILED);
					updateBulkImportStatus(importStatus,false,false);
				}
				return isFileSuccessfulySaved;
			} catch (IOException e) {
				LOGGER.error("Error while creating file to directory:"+e);
				return isFileSuccessfulySaved;
			}
		}
	}

	private boolean saveBulkImportFileToDirectory(DataHandler dataHandler,File file) {
		// Streams the upload to the file in 10000-byte chunks. Any IOException while opening,
		// reading or writing is logged and reported as false.
		try (InputStream input = dataHandler.getInputStream();) {
			try (OutputStream output = new FileOutputStream(file)) {
				byte[] b = new byte[10000];
				int bytesRead = 0;
		    		while (( bytesRead = input.read(b)) != -1){
		        		output.write(b, 0, bytesRead);
		    		}
			}
		} catch (IOException e) {
			LOGGER.error("Error while saving bulk file to directory:"+e);
			return false;
		}
		LOGGER.info("File successfully saved to server directory");
		BULK_IMPORT_LOGGER.info("File successfully saved to server directory");
		return true;
	}

	private Runnable  processBulkProvisioningDataFileRunnableTask(BulkImportStatus bulkImportStatus,BulkImportType bulkImportType) {
		return (()->{     	
			try {
				BulkImportStatus importStatus = null;
			// Tokens are acquired per type. If tryAcquire fails, importStatus stays null and the
			// task ends below without a release, since it acquired nothing.
			if(bulkImportSemaphore.tryAcquire(bulkImportType.getSemaphoreTokensRequired(),bulkImportType)) {
				bulkImportStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_STARTED);
				bulkImportStatus.setProcessingStartTime(new Date());
				importStatus = updateBulkImportStatus(bulkImportStatus,false,false);
				// setMethodCall here and removeMethodCall below bracket the job run with this
				// task's name on the semaphore.
				bulkImportSemaphore.setMethodCall("processBulkProvisioningDataFileRunnableTask");
				
				}
			
				if(importStatus == null) {
					LOGGER.warn("Semaphore tokens not available for bulkImportType "+bulkImportType.name()+", import not started");
					BULK_IMPORT_LOGGER.warn("Semaphore tokens not available for bulkImportType "+bulkImportType.name()+", import not started");
					return;
				}
				String bulkImportDirectory = dataModelValidator.getBulkImportDirectory();
				File file = new File(bulkImportDirectory,bulkImportType.getFileName());
				// If the file is gone, no job runs. The semaphore is still released below, and the
				// row keeps BULK_IMPORT_STARTED.
				if(file.exists()) {
					// The currentDateTime parameter makes each launch's parameters distinct, so
					// Spring Batch treats a repeated import of a type as a new job instance.
					// dbStatusId ties the job to this status row.
					JobParametersBuilder builder = new JobParametersBuilder();
					builder.addDate("currentDateTime", new Date());
					builder.addString("bulkImportType", bulkImportType.toString());
					builder.addLong("dbStatusId", importStatus.getStatusId());
					
					try {
						JobExecution execution = jobLauncher.run(getBulkImportJob(bulkImportType),builder.toJobParameters());
						List<String> executionStatusList = getExecutionStatus(execution);
						// Index 0 holds the overall exit code. Index 1 exists only on failure and
						// holds the failure text.
						if(ExitStatus.COMPLETED.getExitCode().equals(executionStatusList.get(0))) {
							LOGGER.info("BulkImportUtilityJob status for "+bulkImportType.name()+" is completed");
							BULK_IMPORT_LOGGER.info("BulkImportUtilityJob status for "+bulkImportType.name()+" is completed");
							importStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_COMPLETED);
						}else {
							LOGGER.info("BulkImportUtilityJob status for "+bulkImportType.name()+" is failed due to:"+executionStatusList.get(1));
							BULK_IMPORT_LOGGER.info("BulkImportUtilityJob status for "+bulkImportType.name()+" is failed due to:"+executionStatusList.get(1));
							importStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_FAILED);
							importStatus.setReason(executionStatusList.get(1));
						}
						importStatus.setProcessingEndTime(new Date());
						updateBulkImportStatus(importStatus, false, false);
						sendEventForBulkImportStatus(executionStatusList,bulkImportType);
					} catch (Exception e) {
						String errorString = "Error while running job - importUtilityJob :"+e;
						LOGGER.error(errorString);
						BULK_IMPORT_LOGGER.error(errorString);
						importStatus.setProcessingEndTime(new Date());
						importStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_FAILED);
						importStatus.setReason(errorString);
						updateBulkImportStatus(importStatus, false, false);
					}
				}
				
				bulkImportSemaphore.removeMethodCall("processBulkProvisioningDataFileRunnableTask");
				// Releases the same number of tokens that tryAcquire took for this type.
				bulkImportSemaphore.release(bulkImportType.getSemaphoreTokensRequired(),bulkImportType);
			
			} catch (Exception e) {
				LOGGER.error("Error while running thread - processBulkProvisioningDataFileRunnableTask for bulkImportType "+bulkImportType.name()+": "+e);
				BULK_IMPORT_LOGGER.error("Error while running thread - processBulkProvisioningDataFileRunnableTask for bulkImportType "+bulkImportType.name()+": "+e);
				// Rethrown inside the worker thread, so it ends that thread rather than reaching
				// the uploader.
				throw e;
			}
        });
	}

	/**
	 * A single step whose exit code is not COMPLETED fails the whole execution, and the kept text
	 * is the failure exceptions of the last such step in iteration order. Example: steps COMPLETED
	 * then FAILED give [FAILED, that step's exceptions]. All steps COMPLETED give [COMPLETED].
	 * Only step exit codes are consulted.
	 */
	private List<String> getExecutionStatus(JobExecution execution) {
		List<String> executionStatusList = new ArrayList<String>();
		boolean isExecutionFailed = false;
		String errorString = null;
		Collection<StepExecution> collectionStepExecution = execution.getStepExecutions();
		Iterator<StepExecution> iteratorStepExecution = collectionStepExecution.iterator();
		while(iteratorStepExecution.hasNext()) {
			StepExecution stepExecution = iteratorStepExecution.next();
			if(!ExitStatus.COMPLETED.getExitCode().equals(stepExecution.getExitStatus().getExitCode())) {
				isExecutionFailed = true;
				errorString = stepExecution.getFailureExceptions().toString();
			}
		}
		if(isExecutionFailed) {
			executionStatusList.add(ExitStatus.FAILED.getExitCode());
			executionStatusList.add(errorString);
		}else {
			executionStatusList.add(ExitStatus.COMPLETED.getExitCode());
		}
		return executionStatusList;
	}

	private void sendEventForBulkImportStatus(List<String> executionStatusList, BulkImportType bulkImportType) {
		LOGGER.info("Calling sendEventForBulkImportStatus method for bulkImportType : "+bulkImportType.toString());
		BULK_IMPORT_LOGGER.info("Calling sendEventForBulkImportStatus method for bulkImportType : "+bulkImportType.toString());
		
		LogCode logCode = LogCode.BULK_IMPORT_STATUS;

		LogEntryBuilder builder = new LogEntryBuilder(LogFamily.GENERAL, logCode,
				LogOrigin.middleWareOrigin("UNKNOWN"), new Date());
		// STATUS is SUCCESS only for a COMPLETED code. ERROR_MSG is added only on failure, when
		// index 1 is present.
		builder.addStringData("STATUS",
				ExitStatus.COMPLETED.getExitCode().equals(executionStatusList.get(0)) ? "SUCCESS" : "FAILURE");
		builder.addStringData("FILE_IMPORTED", bulkImportType.toString());
		if(!ExitStatus.COMPLETED.getExitCode().equals(executionStatusList.get(0))) {
			builder.addStringData("ERROR_MSG", executionStatusList.get(1));
		}
		LogEntry logEntry = builder.getLogEntry();
		doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.singletonBatch(logEntry)));
		doorEventInterface.sendEvent(new DsrEventMessage(logEntry));
		// A second, AUDIT-family entry with the same code, built from NO_UUID and null, is saved
		// separately after the GENERAL entry has been saved and sent.
		LogEntry log =LogEntryBuilder.createDsrLogEntry(DsrUidGenerator.NO_UUID, null, LogFamily.AUDIT,
				LogCode.BULK_IMPORT_STATUS);
		doorEventInterface.saveLogs(new DsrEventMessage(BatchOfLogs.singletonBatch(log)));
		LOGGER.debug("Successfully sent event for bulkImportType: "+bulkImportType.toString());
		BULK_IMPORT_LOGGER.debug("Successfully sent event for bulkImportType: "+bulkImportType.toString());		
	}
	
	/**
	 * Maps each listed BulkImportType to its injected job. Any type without a case gets null.
	 */
	private Job getBulkImportJob(BulkImportType bulkImportType) {
		Job job = null;
		switch(bulkImportType) {
			case ACCESS_POINTS: job = 	bulkImportAccessPointsJob;			break;
			case USERS: 		job = 	bulkImportUsersJob;					break;
			
			case DAY_PERIODS: 	job = 	bulkImportDayPeriodsJob;			break;
			
			case DAY_EXCEPTIONS:job = 	bulkImportDayExceptionsJob;			break;
			
			case DAY_EXCEPTION_GROUPS:job = 	bulkImportDayGroupExceptionsJob;	break;
			
			case SCHEDULES: 	job = 	bulkImportSchedulesJob;				break;
			
			case AUTHORIZATIONS:job = 	bulkImportAuthorizationsJob;		break;
			
			default: break;
		}
		return job;
	}

	@Override
	public void processBulkProvisioningDataFile(BulkImportStatus bulkImportStatus,BulkImportType bulkImportType) {
		try {
			Runnable task = processBulkProvisioningDataFileRunnableTask(bulkImportStatus,bulkImportType);
			// The import runs on a new plain thread per call, so this method returns at once. Only
			// a failure to create or start that thread is caught here and recorded as
			// BULK_IMPORT_FAILED.
			new Thread(task).start();
		}catch(Exception e) {
			String errorString = "Error while creating thread - processBulkProvisioningDataFileRunnableTask for bulkImportType "+bulkImportType.name()+": "+e;
			LOGGER.error(errorString);
			BULK_IMPORT_LOGGER.error(errorString);
			bulkImportStatus.setStatus(BulkImportFileStatus.BULK_IMPORT_FAILED);
			bulkImportStatus.setReason(errorString);
			updateBulkImportStatus(bulkImportStatus, false, false);
		}
	}
	
	@Override
	@Transactional
	public void removeAllAccessPoint() {
		// Unlike the other removeAll methods, no queued commands are purged before removal.
		provisionable.removeAllAccessPoint();
	}
	
	@Override
	@Transactional
	public void removeAllUser() {
		// Before users are removed, queued authorization and user commands, including
		// BULK_ADD_USER, are purged for every door; null selects all subjects.
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_USER);
		commandTypes.add(CommandType.MODIFY_USER);
		commandTypes.add(CommandType.REMOVE_USER);
		commandTypes.add(CommandType.BULK_ADD_USER);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllUser();
	}

	@Override
	@Transactional
	public void removeAllDayPeriod() {
		// Removing day periods purges queued authorization and schedule commands. The day
		// exception and day exception group removals use the same list.
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_SCHED);
		commandTypes.add(CommandType.MODIFY_SCHED);
		commandTypes.add(CommandType.REMOVE_SCHED);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllDayPeriod();
	}

	@Override
	@Transactional
	public void removeAllDayException() {
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_SCHED);
		commandTypes.add(CommandType.MODIFY_SCHED);
		commandTypes.add(CommandType.REMOVE_SCHED);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllDayException();
	}

	@Override
	@Transactional
	public void removeAllDayExceptionGroup() {
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_SCHED);
		commandTypes.add(CommandType.MODIFY_SCHED);
		commandTypes.add(CommandType.REMOVE_SCHED);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllDayExceptionGroup();
	}

	@Override
	@Transactional
	public void removeAllSchedule() {
		// Schedules also purge queued access point mode commands, on top of the authorization and
		// schedule ones.
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_SCHED);
		commandTypes.add(CommandType.MODIFY_SCHED);
		commandTypes.add(CommandType.REMOVE_SCHED);
		commandTypes.add(CommandType.ADD_ACCESSPOINTMODE);
		commandTypes.add(CommandType.REMOVE_ACCESSPOINTMODE);
		commandTypes.add(CommandType.MODIFY_ACCESSPOINTMODE);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllSchedule();
	}

	@Override
	@Transactional
	public void removeAllAuthorization() {
		// The widest purge: authorization, schedule, user, access point mode and bulk user
		// commands, before all authorizations are removed.
		List<CommandType> commandTypes = new ArrayList<>();
		commandTypes.add(CommandType.ADD_AUTH);
		commandTypes.add(CommandType.MODIFY_AUTH);
		commandTypes.add(CommandType.REMOVE_AUTH);
		commandTypes.add(CommandType.ADD_SCHED);
		commandTypes.add(CommandType.MODIFY_SCHED);
		commandTypes.add(CommandType.REMOVE_SCHED);
		commandTypes.add(CommandType.ADD_USER);
		commandTypes.add(CommandType.MODIFY_USER);
		commandTypes.add(CommandType.REMOVE_USER);
		commandTypes.add(CommandType.ADD_ACCESSPOINTMODE);
		commandTypes.add(CommandType.REMOVE_ACCESSPOINTMODE);
		commandTypes.add(CommandType.MODIFY_ACCESSPOINTMODE);
		commandTypes.add(CommandType.BULK_ADD_USER);
		commandQueueMessageRepository.purgeQueueMessagesForSomeCommands(null, commandTypes, false);
		provisionable.removeAllAuthorization();
	}

	@Override
	public boolean moveBulkFile(BulkImportType bulkImportType, boolean onSuccess, boolean onFailure, long dbStatusId,boolean needtoRename,String fileName) {
		String successFolder = "Success";
		String bulkImportDirectory = dataModelValidator.getBulkImportDirectory();
		File directory = onSuccess ? new File(bulkImportDirectory,successFolder) : new File(bulkImportDirectory);
		BULK_IMPORT_LOGGER.info((onSuccess ? "Moving ":"Renaming ")+bulkImportType.getFileName()+" inside directory("+directory.getPath()+ (onSuccess ? ") with current timestamp":")"));
		
		// With neither failure nor rename, the upload file is renamed. onSuccess moves it into the
		// Success subfolder with a timestamp; otherwise it gets the Failed_ name in the base
		// directory. The result of renameTo is returned.
		if(!onFailure && !needtoRename) {
			File fileToBeMoved = new File(bulkImportDirectory,bulkImportType.getFileName());
			if(onSuccess)
			directory.mkdirs();
			String targerFileName = getTargetFileName(onSuccess, fileToBeMoved.getName(), dbStatusId);
			return fileToBeMoved.renameTo(new File(directory,targerFileName));
		}else {
			// Otherwise the target is the named or Failed_ copy. If the upload file already
			// exists, that copy is deleted and false is returned. If it does not, the copy is
			// renamed to the upload file name.
			File sourceFile = new File(bulkImportDirectory,bulkImportType.getFileName());
			File targetFile = needtoRename?new File(bulkImportDirectory,fileName):new File(bulkImportDirectory,"Failed_"+dbStatusId+"_"+bulkImportType.getFileName());
			if(sourceFile.exists()) {
				if(targetFile.delete()) {
					BULK_IMPORT_LOGGER.info("Removed failed file ("+targetFile+") from "+bulkImportDirectory+"as file("+bulkImportType.getFileName()+") already exists");
				}
				return false;
			}
			return targetFile.renameTo(sourceFile);
		}
	}
	
	@Override
	public void removingPreviousFailedFiles(File[] failedFilesArray) {
		BULK_IMPORT_LOGGER.info("Removing previous failed files");
		// Each file is checked and deleted on its own. A delete that returns false is passed over
		// without a log line.
		for(File failedPrevFile:failedFilesArray) {
			if(failedPrevFile.exists()) {
				if(failedPrevFile.delete()) {
					BULK_IMPORT_LOGGER.info("Successfully removed previous fialed file:"+failedPrevFile.getName());
				}
			}
		}
	}

	/**
	 * Example for a.csv: onSuccess gives a_, then the current time as ddMMyyyy_HHmmss, then .csv.
	 * Otherwise status id 42 gives Failed_42_a.csv. A name without an extension still ends with a
	 * dot.
	 */
	private String getTargetFileName(boolean onSuccess,String fileName,long dbStatusId) {
		String targerFileName = null;
		if(onSuccess)
			targerFileName=FilenameUtils.removeExtension(fileName)+new SimpleDateFormat("_ddMMyyyy_HHmmss").format(new Date())+"."+FilenameUtils.getExtension(fileName);
		else {
			targerFileName = "Failed_"+dbStatusId+"_"+FilenameUtils.removeExtension(fileName)+"."+FilenameUtils.getExtension(fileName); 
		}
		return targerFileName;
	}

	@Override
	@Transactional
	public void loadBulkProvisioningData(List<ImportedAuthorization> importedAuthorizations,Set<String> doorIdsBulkImported,Map<String,UserDto> usersBulkImported,Map<String,ScheduleDto> schedulesBulkImported) {
		Instant before = Instant.now();
		BULK_IMPORT_LOGGER.info("Loading Provisioning data for bulk AccessPoints");
		List<AccessPointCommand> accessPointCommands = new ArrayList<>();
		Map<String, Set<String>> doorIdScheduleIdsMap = new HashMap<>();
		Map<String, Set<String>> doorIdUserIdsMap = new HashMap<>();
		// One pass over the imported authorizations fills all three per-door maps: authorizations,
		// user ids and schedule ids.
		Map<String, List<AuthorizationDto>> doorIdAuthorizationsMap = convertAuthToAccessPointAuthDtoMap(importedAuthorizations,doorIdScheduleIdsMap,doorIdUserIdsMap);
		
		// Each imported door's commands are appended in this order: ADD_SCHED per schedule, one
		// bulk user command, then ADD_AUTH per authorization. Schedules and users thus come before
		// the authorizations that name them.
		for(String doorId : doorIdsBulkImported) {
			accessPointCommands.addAll(CollectionUtils.transform(getAddedSchedules(doorId, doorIdScheduleIdsMap, schedulesBulkImported), 
					new DeltaToCommandTransformer<ScheduleDto>(CommandType.ADD_SCHED, doorId, null)));
			// The door's users are packed by the translator into bulk add commands instead of one
			// ADD_USER each.
			accessPointCommands.addAll(translator.transformAddUsersDeltaToBulkAddUserCommand(doorId,getAddedUsers(doorId, doorIdUserIdsMap, usersBulkImported)));
			accessPointCommands.addAll(CollectionUtils.transform(doorIdAuthorizationsMap.get(doorId), 
					new DeltaToCommandTransformer<AuthorizationDto>(CommandType.ADD_AUTH, doorId, null)));
		}
		Instant after = Instant.now();
		BULK_IMPORT_LOGGER.info("Loaded Provisioning data for bulk AccessPoints within "+Duration.between(before, after).toMillis()+" milliseconds");
		
		// Commands for all imported doors are handed over in one call after the timing is logged,
		// so the logged time covers building only.
		doorEventInterface.addBulkProvisioningCommands(accessPointCommands);
	}
	
	private List<UserDto> getAddedUsers(String doorId, Map<String, Set<String>> doorIdUserIdsMap, Map<String,UserDto> usersBulkImported) {
		List<UserDto> users = new ArrayList<>();
			// Precondition: the door must have an entry in doorIdUserIdsMap, meaning at least one
			// imported authorization covers it. A user id missing from usersBulkImported adds a
			// null entry.
			for(String userId : doorIdUserIdsMap.get(doorId)) {
				users.add(usersBulkImported.get(userId));
			}
		return users;
	}

	private List<ScheduleDto> getAddedSchedules(String doorId, Map<String, Set<String>> doorIdScheduleIdsMap, Map<String,ScheduleDto> schedulesBulkImported) {
		List<ScheduleDto> schedules = new ArrayList<>();
			// The same precondition holds for doorIdScheduleIdsMap. A schedule id missing from
			// schedulesBulkImported adds a null entry.
			for(String scheduleId : doorIdScheduleIdsMap.get(doorId)) {
				schedules.add(schedulesBulkImported.get(scheduleId));
			}
		return schedules;
	}

	private Map<String, List<AuthorizationDto>> convertAuthToAccessPointAuthDtoMap(List<ImportedAuthorization> importedAuthorizations, 
					Map<String, Set<String>> doorIdScheduleIdsMap, Map<String, Set<String>> doorIdUserIdsMap) {
		
		Map<String, List<AuthorizationDto>> doorIdAuthorizationsMap = new HashMap<>();
		// Fans out by door. Example: authorization A for doors d1 and d2 with user u1 and schedule
		// s1 gives d1:[A], d2:[A], user sets {u1} and schedule sets {s1} for both doors.
		for(ImportedAuthorization importedAuthorization : importedAuthorizations) {
			for(String doorId : importedAuthorization.getDoorIds()) {
				// Each door gets its own AuthorizationDto with freshly copied sets, and an empty
				// set as the fourth argument.
				AuthorizationDto authorizationDto = new AuthorizationDto(importedAuthorization.getId(), 
						importedAuthorization.getScheduleId(), new HashSet<>(importedAuthorization.getAuthorizedUserIds()),
						new HashSet<String>(), new HashSet<>(importedAuthorization.getAuthorizationTypes()));
				authorizationDto.setUseCount(importedAuthorization.getUseCount());
				authorizationDto.setAuthUsers(importedAuthorization.getAuthUsers());
				
				// The same list object stays in the map, so the put after add only re-stores it.
				if(doorIdAuthorizationsMap.containsKey(doorId)) {
					List<AuthorizationDto> authorizationDtoList = doorIdAuthorizationsMap.get(doorId);
					authorizationDtoList.add(authorizationDto);
					doorIdAuthorizationsMap.put(doorId, authorizationDtoList);
				}else {
					List<AuthorizationDto> authorizationDtoList = new ArrayList<>();
					authorizationDtoList.add(authorizationDto);
					doorIdAuthorizationsMap.put(doorId, authorizationDtoList);
				}
				
				// User ids are merged into one set per door, so users shared by several
				// authorizations at a door appear once.
				if(doorIdUserIdsMap.containsKey(doorId)) {
					Set<String> userIds = doorIdUserIdsMap.get(doorId);
					userIds.addAll(importedAuthorization.getUserIds());
					doorIdUserIdsMap.put(doorId, userIds);
				}else {
					Set<String> userIds = new HashSet<>();
					userIds.addAll(importedAuthorization.getUserIds());
					doorIdUserIdsMap.put(doorId, userIds);
				}
				
				// Schedule ids are collected as a set, so authorizations sharing a schedule at one
				// door yield a single ADD_SCHED for it.
				if(doorIdScheduleIdsMap.containsKey(doorId)) {
					Set<String> scheduleIds = doorIdScheduleIdsMap.get(doorId);
					scheduleIds.add(importedAuthorization.getScheduleId());
					doorIdScheduleIdsMap.put(doorId, scheduleIds);
				}else {
					Set<String> scheduleIds = new HashSet<>();
					scheduleIds.add(importedAuthorization.getScheduleId());
					doorIdScheduleIdsMap.put(doorId, scheduleIds);
				}
			}
		}
		return doorIdAuthorizationsMap;
	}

	public void setQueryService(QueryServiceInterface queryService) {
		this.queryService = queryService;
	}

	@Override
	public BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus,boolean isIncrementRetryCount,boolean isIncrementCount) {
		// Delegates to the door interface. The flags choose whether the retry count and the record
		// count are incremented.
		return doorEventInterface.updateBulkImportStatus(bulkImportStatus,isIncrementRetryCount,isIncrementCount);
	}

	@Override
	public boolean isBulkImportAlreadyInProgress(BulkImportType importUtilityType) {
		return bulkImportSemaphore.isBulkImportAlreadyInProgress(importUtilityType);
	}
	
	@Override
	@Transactional
	public void reInitializeAccessPointForDirtyBit(String doorId, UUID sequenceNumber, boolean fullReset,boolean doorDisconnected) {
		// Builds the same command order as reInitializeAccessPoint, but sends it directly on the
		// queue client in PROVISIONING instead of through the producer.
		List<AccessPointCommand> accessPointCommandList = reInitCommands.firmwareTamperedReInitAccessPointCommands(doorId, fullReset);
		accessPointCommandList.addAll(reloadAccessPointProvisioningDataCommandList(doorId, sequenceNumber));	
		accessPointCommandList.add(reInitCommands.getReadAttributesCommand(doorId, false, true));
		accessPointCommandList.add(reInitCommands.getReadAttributesStatusCommand(doorId, false));
		this.queueClient.sendMessage(accessPointCommandList,Phase.PROVISIONING);
		// A disconnected door also gets a DISCONNECT command in the CLEANUP phase after the
		// provisioning list. The queue is verified once at the end either way.
		if(doorDisconnected) {
			this.queueClient.sendMessage(new AccessPointCommand(doorId, CommandType.DISCONNECT, DsrUidGenerator.NO_UUID,true),Phase.CLEANUP);
		}else {
			LOGGER.warn(doorId+" door disconnect need not be sent");
		}
		doorEventInterface.verifyQueue(doorId);	
	}

}
