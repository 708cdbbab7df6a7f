/*
 * Stores and reads doors (access points), their types and their per-door configuration, using
 * Hibernate DAOs inside Spring transactions. Most mutating methods load the door through
 * ifDoorExists, change the loaded object and make no save call of their own. A shared cache, keyed
 * by door id plus "Sync" or "DoorType", mirrors each door's sync status and type, and the
 * status-changing methods keep it in step. Config item, alarm, filter and system-config reads
 * merge stored per-door entries over per-type defaults. Updates remove stored entries with the
 * same code or target, flush, then attach the replacements. Bulk-import variants build entries
 * from default lists the caller supplies, and a few methods use native SQL.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.chaosrouter.sequencemaintainer.ImportUtilitySemaphore;
import com.assaabloy.shared.dsr.dao.AlarmDefinitionDAO;
import com.assaabloy.shared.dsr.dao.CommunicationEndpointDAO;
import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.dao.DefaultConfigDAO;
import com.assaabloy.shared.dsr.dao.DefaultFilterDAO;
import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.DoorTypeDAO;
import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.dao.LockUnavailableDAOException;
import com.assaabloy.shared.dsr.dao.LogSerialNumberDAO;
import com.assaabloy.shared.dsr.dao.OtherConfigDefinitionDAO;
import com.assaabloy.shared.dsr.dao.ReaderProxDescriptorDAO;
import com.assaabloy.shared.dsr.dao.SystemConfigDefinitionDAO;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.exception.UnsupportedDoorTypeException;
import com.assaabloy.shared.dsr.model.dto.AccessPointDeviceSpecificCommandsDto;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.AccessPointReloadReason;
import com.assaabloy.shared.dsr.model.internal.BulkImportFileStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.ConfigItemType;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.FirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.LogSerialNumber;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.RadioFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.ReaderFirmwareUpgradeStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatusVerifier;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.AlarmDefinition;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.DefaultFilter;
import com.assaabloy.shared.dsr.model.internal.config.OtherConfigDefinition;
import com.assaabloy.shared.dsr.model.internal.config.SystemConfigDefinition;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdate;
import com.assaabloy.shared.dsr.model.internal.radiocertupdate.RadioCertificateUpdateStatus;
import com.assaabloy.shared.dsr.model.internal.readerconfig.ReaderProxDescriptor;
import com.assaabloy.shared.dsr.model.util.DsrUidGenerator;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.shared.dsr.sargent.S2Door;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChainImpl;
import com.assaabloy.shared.dsr.sargent.dao.S2DoorDAO;
import com.assaabloy.shared.dsr.sargent.model.SargentUserDAO;
import com.assaabloy.shared.dsr.sargent.r3.FIRMWARE;
import com.assaabloy.shared.dsr.util.DSRApplicationContextAwareUtil;
import com.assaabloy.shared.dsr.util.cache.DSRCache;
import com.assaabloy.stg.commons.collections.Pair;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.transaction.annotation.Transactional;

public class DoorRepositoryImpl implements DoorRepository {

    private static final Logger LOGGER = LogManager.getLogger(DoorRepositoryImpl.class);
    /**
     * Pattern used only by the two history inserts: the current time is formatted in GMT with it
     * and parsed back in the JVM's zone, so the stored value carries no zone designator.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DoorDAO doorDAO;
    private DoorTypeDAO doorTypeDAO;

    private DefaultConfigDAO defaultConfigDAO;
    private CommunicationEndpointDAO communicationEndpointDAO;
    private SessionFactory sessionFactory;
    /**
     * Produces the identifier of each door built by instantiateNewDoor.
     */
    private DsrUidGenerator idGenerator = new DsrUidGenerator();
    private AlarmDefinitionDAO alarmDefinitionDAO;
    private SystemConfigDefinitionDAO systemConfigDefinitionDAO;
    private OtherConfigDefinitionDAO otherConfigDefinitionDAO;
    private DefaultFilterDAO defaultFilterDAO;
    private LogSerialNumberDAO logSerialNumberDAO;
    private SargentUserDAO sargentUserDAO;
    private ReaderProxDescriptorDAO readerProxDescriptorDAO;
    private S2DoorDAO s2doorDao;
    /**
     * Permit pool shared with the import utility; registerDoor tries to take two permits and
     * records itself as the running call while it holds them.
     */
    private ImportUtilitySemaphore utilitySemaphore;
    /**
     * Formats RELOAD_TIME in updateReloadReason in the JVM's default zone and locale; it is
     * distinct from DATE_FORMAT, which only the history inserts use.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /**
     * Every collaborator is injected here; the UID generator and the reload-time formatter are the
     * only instance fields the class builds itself.
     */
    public DoorRepositoryImpl(DoorTypeDAO doorTypeDAO, DoorDAO doorDAO, DefaultConfigDAO defaultConfigDAO,
            CommunicationEndpointDAO communicationEndpointDAO, SessionFactory sessionFactory,
            AlarmDefinitionDAO alarmDefinitionDAO, DefaultFilterDAO defaultFilterDAO,
            SystemConfigDefinitionDAO systemConfigDefinitionDAO, OtherConfigDefinitionDAO otherConfigDefinitionDAO,
            SargentUserDAO sargentUserDAO, ReaderProxDescriptorDAO readerProxDescriptorDAO,
            LogSerialNumberDAO logSerialNumberDAO, S2DoorDAO s2doorDao,
            ImportUtilitySemaphore utilitySemaphore) {
        this.doorTypeDAO = doorTypeDAO;
        this.doorDAO = doorDAO;
        this.defaultConfigDAO = defaultConfigDAO;
        this.communicationEndpointDAO = communicationEndpointDAO;
        this.sessionFactory = sessionFactory;
        this.alarmDefinitionDAO = alarmDefinitionDAO;
        this.defaultFilterDAO = defaultFilterDAO;
        this.systemConfigDefinitionDAO = systemConfigDefinitionDAO;
        this.otherConfigDefinitionDAO = otherConfigDefinitionDAO;
        this.logSerialNumberDAO = logSerialNumberDAO;
        this.sargentUserDAO = sargentUserDAO;
        this.readerProxDescriptorDAO = readerProxDescriptorDAO;
        this.s2doorDao = s2doorDao;
        this.utilitySemaphore = utilitySemaphore;
    }

    @Override
    @Transactional(readOnly = true)
    public Door getDoorById(String northboundIdentifier) throws UnknownIdentityException {
        // Only a not-found DAO error becomes UnknownIdentityException; other DAO failures pass
        // through unchanged, unlike ifDoorExists, which maps every DAOException.
        try {
            Door accessPoint = (Door)doorDAO.getById(northboundIdentifier);
            // Every lookup refreshes both cache entries for this door, so getSyncStatus and
            // getDoorTypeByDoorId can answer from the cache afterwards.
            cacheAccessPointData(accessPoint);
            return accessPoint;
        } catch (IdNotFoundDAOException e) {
            LOGGER.error("Door Id not found :{}", e);
            throw new UnknownIdentityException(northboundIdentifier, EntityType.ACCESSPOINT);
        }
    }
    
    @Override
    @Transactional(readOnly = true)
    public DoorType getDoorTypeByDoorTypeId(String doorTypeId) {
        // Duplicates are not rejected: with several rows for the same type id, the first in the
        // DAO's order wins. A null or empty result ends in the throw below, whose placeholder type
        // only carries the requested id into the exception.
        List<DoorType> doorTypeList = doorTypeDAO.getByEqRestriction("doorTypeId", doorTypeId);
        if(doorTypeList != null && doorTypeList.isEmpty() == false){
            return doorTypeList.get(0);
        }
        throw new UnsupportedDoorTypeException(new DoorType("UNKNOWN",doorTypeId,"unknown"));
    }

    @Transactional
    public void saveDoorType(DoorType factoryDoorType) {
        doorTypeDAO.saveOrUpdate(factoryDoorType);
        
    }

    @Override
    @Transactional(readOnly = true)
    public DoorType getDoorTypeByDoorId(String northboundIdentifier) throws UnknownIdentityException {
        // Read-through cache: a miss queries the DAO and stores the result, so later calls for the
        // same id are served from the cache until updateDoorType replaces the entry.
        DoorType doorType = getDoorTypeFromCache(northboundIdentifier);
        if (doorType == null) {
            doorType = doorDAO.getDoorTypeByDoorId(northboundIdentifier);
            setDoorTypeInCache(northboundIdentifier, doorType);
        }
        return doorType;
    }

    @Override
    @Transactional
    public Door registerDoor(String doorTypeId, String serialNumber, DoorOrigin doorOrigin) {
        Door door = null;
        boolean permitsAcquired = false;
        try{
                // The permits are tried without waiting; if they are not free, the registration
                // below still runs, only without the method-call marker and without a later
                // release.
                if(utilitySemaphore.tryAcquire(2)) {
                    permitsAcquired = true;
                    utilitySemaphore.setMethodCall("registerDoor");
                }
                // An unknown type id surfaces here as UnsupportedDoorTypeException, which the
                // catch below turns into BadParameterException.
                DoorType doorType = getDoorTypeByDoorTypeId(doorTypeId);
                Door newDoor = instantiateNewDoor(doorType, serialNumber, doorOrigin);
                // Cylinders are confirmed at creation with PENDING status instead of waiting for
                // confirmAccessPoint; other doors keep whatever state createDoor gives them.
                if (newDoor.isCylinder()) {
                    confirmMedecoCylinder(newDoor);
                }
                // The caller receives the object saveOrUpdate returns; the sync-status cache is
                // not written here, so the first getSyncStatus call for this door reads the
                // database.
                door = (Door) doorDAO.saveOrUpdate(newDoor);
        }catch(UnsupportedDoorTypeException de) {
            LOGGER.error("AccessPointType with id " + doorTypeId + "does not exists: {}", de);
            throw new BadParameterException("AccessPointType with id " + doorTypeId + "does not exists");
        }finally {
            // The permits and the method-call marker are given back only if they were taken.
            if (permitsAcquired) {
                utilitySemaphore.removeMethodCall("registerDoor");
                utilitySemaphore.release(2);
            }
        }
        return door;
    }
    
    @Transactional
    public Door registerDoorWithConfirm(String doorTypeId, String serialNumber, Map<AccessPointAttribute, String> attributeMap) {
        // Builds and saves a door that is already confirmed and SYNCHRONIZED, with origin UNKNOWN
        // and the given attributes applied before the save.
        try{
                DoorType doorType = getDoorTypeByDoorTypeId(doorTypeId);
                Door newDoor = instantiateNewDoor(doorType, serialNumber, DoorOrigin.UNKNOWN);
                if (newDoor.isCylinder()) {
                    confirmMedecoCylinder(newDoor);
                }
                newDoor.setConfirmed(true);
                newDoor.setSynchStatus(SynchronizationStatus.SYNCHRONIZED);
                newDoor.setStatusDescription(SynchronizationStatus.SYNCHRONIZED.name());
                newDoor.setLastSyncTime(new Date());
                newDoor.updateAttributes(attributeMap);
                Door door = (Door) doorDAO.saveOrUpdate(newDoor);
                // The cache entry is keyed by the saved door's id and gets the status set above,
                // so getSyncStatus agrees with the new row at once.
                setSyncStatusFromCache(door.getId(), newDoor.synchStatus());
                return door;
      
        }catch(UnsupportedDoorTypeException de) {
            LOGGER.error("AccessPointType with id " + doorTypeId + "does not exists: {}", de);
            throw new BadParameterException("AccessPointType with id " + doorTypeId + "does not exists");
        }
    }

    @Override
    @Transactional
    public boolean confirmAccessPoint(String accessPointId) {
        // Returns true only when the door changes from unconfirmed to confirmed; for a door that
        // is already confirmed, the door and the cache are left as they are and the result is
        // false.
        Door door = ifDoorExists(accessPointId);
        if (!door.isConfirmed()){
            door.setConfirmed(true);
            door.setSynchStatus(SynchronizationStatus.SYNCHRONIZED);
            door.setStatusDescription(SynchronizationStatus.SYNCHRONIZED.name());
            door.setLastSyncTime(new Date());
            setSyncStatusFromCache(accessPointId, door.synchStatus());
            return true;
        }
        return false;  
    }
    
    @Override
    @Transactional
    public boolean unconfirmAccessPoint(String accessPointId) {
        // The reverse of confirmAccessPoint: status goes back to UNKNOWN and the last sync time is
        // cleared; the result is false when the door was already unconfirmed.
        Door door = ifDoorExists(accessPointId);
        if (door.isConfirmed()){
            door.setConfirmed(false);
            door.setSynchStatus(SynchronizationStatus.UNKNOWN);
            door.setStatusDescription(SynchronizationStatus.UNKNOWN.name());
            door.setLastSyncTime(null);
            setSyncStatusFromCache(accessPointId, door.synchStatus());
            return true;
        }
        return false;  
    }
    
    /**
     * Marks a new cylinder confirmed, with PENDING status and the current time as last sync; it
     * only sets fields and saves nothing.
     */
    private void confirmMedecoCylinder(Door cylinder) {
        cylinder.setConfirmed(true);
        cylinder.setSynchStatus(SynchronizationStatus.PENDING);
        cylinder.setStatusDescription(SynchronizationStatus.PENDING.name());
        cylinder.setLastSyncTime(new Date());
    }

    @Override
    @Transactional
    public boolean updateDoorStatus(String accessPointId, SynchronizationStatus status, String statusDescription) {
        // The status is stored and cached whatever its value; only statuses the verifier classes
        // as communication errors also stamp the error time. The method returns true whenever it
        // does not throw.
        Door door = ifDoorExists(accessPointId);
        door.setSynchStatus(status);
        door.setStatusDescription(statusDescription);
        setSyncStatusFromCache(accessPointId, door.synchStatus());
        if (SynchronizationStatusVerifier.isCommunicationError(status)) {
            door.setTimeOfLastCommunicationError(new Date());
        }
        return true;
    }
    
    @Override
    @Transactional
    public void resetDoorUpgradeStatus(String accessPointId) {
        // Clears every firmware-related status (radio, reader, reader detail, lock and credential
        // controller) and marks the radio as not initialised, which makes
        // isAccessPointEligibleForSendExpectCommands return false.
        Door door = ifDoorExists(accessPointId);
    
        door.setRadioFirmwareUpgradeStatus(null);
        door.setRadioInitialized(false);
        door.setReaderFirmwareUpgradeDetailedStatus(null);
        door.setReaderFirmwareUpgradeStatus(null);
        door.setFirmwareUpgradeStatus(null);
        door.setCredentialCtrlFirmwareUpgradeStatus(null);
    }

    /**
     * Shared lookup for the mutating methods: any DAOException, not just not-found, becomes
     * UnknownIdentityException for the id. Callers change the returned door and make no save call
     * of their own.
     */
    private Door ifDoorExists(String id) {
        try{
            return (Door)doorDAO.getById(id);
        }catch(DAOException e){
            LOGGER.error("Error while fetching Door existence {}", e);
            throw new UnknownIdentityException(id, EntityType.ACCESSPOINT);
        }
    }
    
    /**
     * serialNumber and actualSerialNumber start with the same value; updateAccessPoint can later
     * let them diverge.
     */
    protected Door instantiateNewDoor(DoorType doorType, String serialNumber, DoorOrigin doorOrigin) {
        Door door = Door.createDoor(idGenerator.generateUIDString(), doorType);
        door.setSerialNumber(serialNumber);
        door.setActualSerialNumber(serialNumber);
        door.setDoorOrigin(doorOrigin);
        return door;
    }
    

    @Override
    @Transactional(readOnly = true)
    public Door getDoorByDoorTypeIdAndSerialNumber(String doorTypeId, String serialNumber){
        try{
        // The type id is resolved first, so an unknown type becomes BadParameterException before
        // any door query runs.
        DoorType doorType = getDoorTypeByDoorTypeId(doorTypeId);;
        Map<Object,Object> params = new HashMap<Object, Object>();
        params.put("serialNumber", serialNumber);
        params.put("actualSerialNumber",serialNumber);
        params.put("doorType", doorType);
        // Both serial columns get the same value, together with the type; how the two columns are
        // combined is left to the DAO.
        List<Door> doors = doorDAO.getByParamsOnTwoColumns(params);
        
        // Exactly one match is returned, several matches throw DuplicateIdentityException, and no
        // match gives null rather than an exception.
        if (doors.size() == 1) {
            return doors.get(0);
        } else if (doors.size() > 1) {
            throw new DuplicateIdentityException(serialNumber, EntityType.ACCESSPOINT);
        }
        return null;
        }catch(UnsupportedDoorTypeException de){
            LOGGER.error("AccessPointType does not exists :{}", de);
            throw new BadParameterException("AccessPointType with id "  + doorTypeId + "does not exists");
        }
    }

    @Override
    @Transactional
    public void setDoorConnected(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        door.setConnected(true);
        // Connecting blanks EXPECTED_ONLINE_TIME to an empty string; setDoorDisconnected below
        // leaves that attribute alone.
        door.setAttribute(AccessPointAttribute.EXPECTED_ONLINE_TIME, "");
    }

    @Override
    @Transactional
    public void setDoorDisconnected(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        door.setConnected(false);
    }
    
    @Override
    @Transactional
    public void updateAttributes(String accessPointId, Map<AccessPointAttribute, String> attributeStringMap) {
    	// Failures are logged and swallowed: an unknown id or a DAO error leaves the attributes
    	// unchanged, so callers, including the firmware-status methods in this class, never see
    	// this method throw.
    	try {
    		Door door = ifDoorExists(accessPointId);
    		// The null check covers a DAO that returns null instead of throwing for a missing id.
    		if(door != null) {
    			door.updateAttributes(attributeStringMap);
    		}
        } catch (UnknownIdentityException ue) {
                LOGGER.error("An error occurred UnknownIdentityException while storing updated AccessPointAttributes for AccessPoint "+ accessPointId  , ue);
            } catch (DAOException dao) {
                LOGGER.error("An error occurred DAOException while storing updated AccessPointAttributes for AccessPoint "+ accessPointId , dao);
            }
    }
    
    @Override
    @Transactional
    public boolean replaceAccessPoint(String accessPointId, String serialNumber) {
        boolean needToDoFurtherProcessing = true;
        // The door goes to PENDING and both serial fields take the new value. The result is false
        // when the door has no SERIAL_NUMBER_INTERNAL attribute and true otherwise.
        Door door = ifDoorExists(accessPointId);
        door.setSynchStatus(SynchronizationStatus.PENDING);
        door.setStatusDescription(SynchronizationStatus.PENDING.name());
        setSyncStatusFromCache(accessPointId, door.synchStatus());
        door.setSerialNumber(serialNumber);
        door.setActualSerialNumber(serialNumber);
        if(null == door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL)){
            needToDoFurtherProcessing = false;
        }
        return needToDoFurtherProcessing;
    }

    
    @Override
    @Transactional
    public void removeDoor(String accessPointId) {
        // The door is loaded first, so a missing id gives UnknownIdentityException before delete
        // is reached.
        Door door = ifDoorExists(accessPointId);
        doorDAO.delete(door);
    }

    @Override
    @Transactional
    public void setTimeOfLastHouseKeepingForDoor(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        // Housekeeping time is recorded only for confirmed doors; for other doors the call does
        // nothing.
        if (door.isConfirmed()) {
            door.setTimeOfLastHouseKeeping(new GregorianCalendar());
        }
    }

    @Override
    @Transactional
    public boolean addAlarmLogEntry(String accessPointId, AlarmLogEntry alarmLogEntry) {
        Door door = ifDoorExists(accessPointId);
        // Alarms for unconfirmed doors are dropped; the false result tells the caller the entry
        // was not stored.
        if (door.isConfirmed()) {
            door.addAlarm(alarmLogEntry);
            return true;
        }
        return false;
        
    }

    @Override
    @Transactional(readOnly=true)
    public SynchronizationStatus getSyncStatus(String accessPointId) {
        // Cache first; on a miss the DAO value is stored. A null from the DAO is stored as well,
        // but a null cache read also counts as a miss, so such a door is queried on every call.
        SynchronizationStatus syncStatus = getSyncStatusFromCache(accessPointId);
        
        if(syncStatus == null){
            syncStatus = doorDAO.getSyncStatus(accessPointId);
            setSyncStatusFromCache(accessPointId, syncStatus);
        }
        
        return syncStatus;
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<? extends String> getAccessPointsTriggeredForHouseKeeping(long repeatInterval, int maxNumberOfAccessPoints){
        return doorDAO.getAccessPointsTriggeredForHouseKeeping(repeatInterval, maxNumberOfAccessPoints);
    }

    @Override
    @Transactional(readOnly=true)
    public List<Door> listDoors(String doorTypeId) {
        // forTypeId signals an unknown type with null rather than an empty list; the thrown
        // exception's placeholder type repeats the id as its name.
        DoorType doorType = doorTypeDAO.forTypeId(doorTypeId);
        if (doorType == null) {
            throw new UnsupportedDoorTypeException(new DoorType("UNKNOWN",doorTypeId,doorTypeId));
        }
        List<Door> doors = doorDAO.allOfType(doorType);
        // The getters are called only for effect, with their results dropped: each door's
        // attributes and last alarm are read while the read-only session is still open, before the
        // list is handed back.
        for (Door door : doors) {
            door.getDoorAttributes();
            door.getLastAlarm();
        }
        return doors;
    }
    
    @Override
    @Transactional(readOnly=true)
    public List<Door> listAllDoors() {
        List<Door> doors = doorDAO.getAllAsList();
        // Same read-ahead of attributes and last alarm as listDoors, but over every door of every
        // type.
        for (Door door : doors) {
            door.getDoorAttributes();
            door.getLastAlarm();
        }
        return doors;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Door> getDoorList(String searchTerm){
        return doorDAO.getAccessPointsList(searchTerm);
    }
    
    @Override
    @Transactional(readOnly = true)
    public List<Door> getAccessPointsList(String searchTerm, String sortBy,
    		String sortOrder, int  offset, int maxResults, List<String> filterList) {
        return doorDAO.getAccessPointsList(searchTerm, sortBy, sortOrder, offset, maxResults, filterList);
    }
    
    
    @Override
    @Transactional(readOnly=true)
    public Door getLoadedDoor(String accessPointId) {
        // getDoorById also refreshes the cache; the attributes, last alarm and radio-certificate
        // updates are then read inside this transaction before the door is returned.
        Door door = getDoorById(accessPointId);
        door.getDoorAttributes();
        door.getLastAlarm();
        fetchRadioCerts(door);
        return door;
    }

    private void fetchRadioCerts(Door door) {
        // size() reads the set while the session is open; a null set is skipped.
        Set<RadioCertificateUpdate> updates = door.getDoorRadioCertificateUpdates();
        if (updates != null){
            updates.size();
        }
    }

    @Override
    @Transactional(readOnly=true)
    public List<DoorType> getAllDoorTypes() {
        return doorTypeDAO.getAllAsList();
    }
    
    @Transactional(readOnly=true)
    public Door getDoorBySerialNumber(String newSerialNumber) {
        // Only serialNumber is matched, not actualSerialNumber; the DAO's unique lookup decides
        // what happens with more than one match.
        return (Door)doorDAO.getUniqueByEqRestriction("serialNumber", newSerialNumber);
    }
    
    @Override
    @Transactional
    public void updateAccessPointEndpoint(Door accessPoint, EndpointParam endpointParam, EndpointParam nextEndpointParam, Date date) {
        communicationEndpointDAO.updateAccessPointEndpoint(accessPoint, endpointParam, nextEndpointParam, date);
        
    }

    @Override
    @Transactional
    public void clearAccesspointEndpointParams(String accessPointId) {
        // The endpoint record is deleted if one exists; having no record is not an error.
        CommunicationEndpoint accessPointEndpoint = communicationEndpointDAO.getAccessPointEndpoint(accessPointId);
        if(accessPointEndpoint != null){
            communicationEndpointDAO.delete(accessPointEndpoint);
        }
    }
    
    @Override
    @Transactional
    public void clearAllAccesspointEndpointParams() {
        communicationEndpointDAO.deleteAllCommunicationEndpoint();
    }
    
    @Override
    @Transactional(readOnly=true)
    public List<String> getDisabledDoorIds() {
        return doorDAO.getDisabledDoorIds();
    }
    
    @Override
    @Transactional(readOnly=true)
    public List<String> getConfirmDoorIds() {
        return doorDAO.getConfirmedDoorIds();
    }
    

    @Override
    @Transactional(readOnly=true)
    public List<String> getConfirmDoorIdsByDoorType(String doorType) {
        return doorDAO.getConfirmedDoorIdsByDoorType(doorType);
    }
    /**
     * The cache is taken from the application-context helper on each call, so this repository
     * keeps no cache reference of its own.
     */
    private DSRCache getCache(){
        DSRApplicationContextAwareUtil dsrApplicationContextAwareUtil = DSRApplicationContextAwareUtil.applicationContextAwareUtil();
        return dsrApplicationContextAwareUtil.getCache();
        
    }
    
    /**
     * Writes two entries per door: key (id, "Sync") holds the sync status and key (id, "DoorType")
     * holds the type. The cache methods below rebuild the same keys, so the second key parts must
     * stay identical across all of them.
     */
    private Door cacheAccessPointData(Door door){
        String synchKey = getCache().createKey(new String[]{door.getId(), "Sync"});
        String doorTypeKey = getCache().createKey(new String[]{door.getId(), "DoorType"});
        
        getCache().put(synchKey, door.synchStatus());
        getCache().put(doorTypeKey, door.getDoorType());
        
        return door;
    }
    
    private SynchronizationStatus getSyncStatusFromCache(String accessPointId){
        String synchKey = getCache().createKey(new String[]{accessPointId, "Sync"});
        return (SynchronizationStatus) getCache().get(synchKey);
    }
    
    private DoorType getDoorTypeFromCache(String accessPointId){
        String synchKey = getCache().createKey(new String[]{accessPointId, "DoorType"});
        return (DoorType) getCache().get(synchKey);
    }
    
    private void setDoorTypeInCache(String accessPointId, DoorType doorType){
        String synchKey = getCache().createKey(new String[]{accessPointId, "DoorType"});
        getCache().put(synchKey, doorType);
    }

    /**
     * Stores the status under (id, "Sync"), the key that getSyncStatusFromCache reads.
     */
    private void setSyncStatusFromCache(String accessPointId, SynchronizationStatus synchronizationStatus) {
        String synchKey = getCache().createKey(new String[]{accessPointId, "Sync"});
        getCache().put(synchKey, synchronizationStatus);
    }

    @Override
    @Transactional
    public void updateIpAddress(String accessPointId, String ipAddress) {
        Door door = ifDoorExists(accessPointId);
        // The setter runs only when the stored address is null or differs from the new one.
        if ((door.getIpAddress() == null) || (!door.getIpAddress().equals(ipAddress))) {
            door.setIpAddress(ipAddress);
        }
    }

    @Override
    @Transactional
    public void updateLastSyncTime(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        door.setLastSyncTime(new Date());
    }
    
    @Override
    @Transactional
    public void updateDoorConfigItems(String accessPointId, Set<AccessPointConfigItem> doorConfigItems) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("updating door "+accessPointId+" config items settings.");
        }
        Door door = ifDoorExists(accessPointId);
        Set<AccessPointConfigItem> doorOldConfigItems = door.getDoorConfigItems(); // get old values
        // drop old items that are replaced by new ones with the same code
        Iterator itr = null;
        // Each new item is stamped with this door's id, and the old collection is scanned once per
        // new item; old entries whose code no new item carries are kept.
        for (AccessPointConfigItem doorConfigItem : doorConfigItems) {
            doorConfigItem.setAccessPointId(door.getId());
            itr = doorOldConfigItems.iterator();
            while (itr.hasNext()) {
                AccessPointConfigItem doorConfigItemOld = (AccessPointConfigItem)itr.next();
                if (doorConfigItem.getConfigItem().getCode().equals(doorConfigItemOld.getConfigItem().getCode())) {
                    itr.remove();
                }
            }
        }// end for outer loop
        // The flush sends the removals to the database before updateConfigItems attaches the
        // replacements, so removals and additions for the same code are not pending in the session
        // together.
        sessionFactory.getCurrentSession().flush();
        door.updateConfigItems(doorConfigItems);
    }

    /**
     * Builds one unsaved config item per default the DAO holds for the door's type, using each
     * default's value.
     */
    private Set<AccessPointConfigItem> getDoorDefaultConfigItems(Door door) {

        Set<AccessPointConfigItem> accessPointConfigItems = new HashSet<AccessPointConfigItem>();
        List<DefaultConfigItem> defaultConfigItems = defaultConfigDAO.getByDoorType(door.getDoorType());
        for(DefaultConfigItem defaultConfigItem : defaultConfigItems){
            AccessPointConfigItem configItem = new AccessPointConfigItem(door.getId(), defaultConfigItem.getConfigItemInfo(), defaultConfigItem.getValue());
            accessPointConfigItems.add(configItem);
        }

        return accessPointConfigItems;
    }
    /**
     * Same as getDoorDefaultConfigItems, but the defaults come from the caller instead of the DAO,
     * so no query is made per door.
     */
    private Set<AccessPointConfigItem> getDoorDefaultConfigItemsForBulkFunctionality(String accessPointId,List<DefaultConfigItem> defaultConfigItems) {

        Set<AccessPointConfigItem> accessPointConfigItems = new HashSet<AccessPointConfigItem>();
        
        for(DefaultConfigItem defaultConfigItem : defaultConfigItems){
            AccessPointConfigItem configItem = new AccessPointConfigItem(accessPointId, defaultConfigItem.getConfigItemInfo(), defaultConfigItem.getValue());
            accessPointConfigItems.add(configItem);
        }

        return accessPointConfigItems;
    }
    @Override
    @Transactional
    public List<DefaultConfigItem> getDefaultConfigItemsByDoorType(DoorType doorType) {
    	return defaultConfigDAO.getByDoorType(doorType);
    }

    /**
     * Runs the config-item filter chain with the door's serial number as its only parameter, then
     * logs the filtered items for the door.
     */
    private void filterConfigItems(Set<AccessPointConfigItem> accessPointConfigItems, Door door){
        EnumMap<FilterParamters, Object> map = new EnumMap<FilterParamters, Object>(FilterParamters.class);
        map.put(FilterParamters.DEVICE_SERIAL_NUMBER, door.getSerialNumber());
        DoorConfigFilterChain chain = DoorConfigFilterChainImpl.getConfigItemFilters();
        chain.doFilter(accessPointConfigItems, map);
        chain.logFilteredItems(LOGGER, door);
    }
    private void filterConfigItemsForImportedDoor(Set<AccessPointConfigItem> accessPointConfigItems, ImportedDoor door){
        EnumMap<FilterParamters, Object> map = new EnumMap<FilterParamters, Object>(FilterParamters.class);
        map.put(FilterParamters.DEVICE_SERIAL_NUMBER, door.getSerialNumber());
        DoorConfigFilterChain chain = DoorConfigFilterChainImpl.getConfigItemFilters();
        chain.doFilter(accessPointConfigItems, map);
        chain.logFilteredItemsForImportedDoor(LOGGER, door);
    }
    
    /**
     * Without a FIRMWARE_VERSION attribute the set is returned unfiltered; otherwise the
     * system-config chain gets both the version and the door itself.
     */
    private void filterSystemConfigItems(Set<AccessPointSystemConfig> accessPointSystemConfigItems, Door door){
        EnumMap<FilterParamters, Object> map = new EnumMap<FilterParamters, Object>(FilterParamters.class);
        String lockFirmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
        if (lockFirmwareVersion == null) {
            return;
        }
        map.put(FilterParamters.DEVICE_FIRMWARE_VERSION, lockFirmwareVersion);
        map.put(FilterParamters.DOOR, door);
        DoorConfigFilterChain chain = DoorConfigFilterChainImpl.getSystemConfigItemFilters();
        chain.doFilter(accessPointSystemConfigItems, map);
        chain.logFilteredItems(LOGGER, door);
    }

    @Override
    @Transactional
    public Set<AccessPointConfigItem> getDoorConfigItems(String accessPointId, List<Integer> selectedItemsOnly) {
        Door door = ifDoorExists(accessPointId);
        // Stored items override defaults by config code: defaults whose code the door already has
        // are dropped, then all stored items are added. For example, defaults {1,2,3} with stored
        // {2} give default 1, default 3 and stored 2.
        Set<AccessPointConfigItem> doorDefaultConfigItems = getDoorDefaultConfigItems(door);
        
        for (AccessPointConfigItem doorConfigItemOld : door.getDoorConfigItems()) {
            Iterator itr = doorDefaultConfigItems.iterator();
            while (itr.hasNext()) {
                AccessPointConfigItem doorConfigItem = (AccessPointConfigItem)itr.next();
                if (doorConfigItem.getConfigItem().getCode().equals(doorConfigItemOld.getConfigItem().getCode())) {
                    itr.remove();
                }
            }
        }// end for outer loop
        doorDefaultConfigItems.addAll(door.getDoorConfigItems());
        
        // The chain filters after the merge, so stored items can be removed too. A non-null
        // selectedItemsOnly then keeps only the listed codes: with [1,2] the item for code 3 goes,
        // and an empty list removes everything.
        filterConfigItems(doorDefaultConfigItems, door);
        if(selectedItemsOnly != null){
            doorDefaultConfigItems.removeIf(isNotValidItem(selectedItemsOnly, ConfigItemType.CONFIG));
        }

        return doorDefaultConfigItems;
    }
    @Override
    public   Set<AccessPointConfigItem> getDoorConfigItemsForBulkFunctionality(ImportedDoor door,List<DefaultConfigItem> defaultConfigItems) {
        // No database read: items are built from the supplied defaults under the imported door's
        // id, then pass the same serial-number filter chain.
        Set<AccessPointConfigItem> doorDefaultConfigItemsForBulkFunctionality = getDoorDefaultConfigItemsForBulkFunctionality(door.getId(),defaultConfigItems);
        filterConfigItemsForImportedDoor(doorDefaultConfigItemsForBulkFunctionality, door);
        return doorDefaultConfigItemsForBulkFunctionality;
    }
    /**
     * Returns a predicate that matches items whose code is not in the given list,
     * or null for types other than CONFIG and ALARM.
     */
    public static Predicate<? super PersistenceBase> isNotValidItem(List<Integer> item, ConfigItemType type){
        // Codes are tested with List.indexOf, so they match by equals. removeIf rejects the null
        // returned for other types with a NullPointerException, so callers pass only CONFIG or
        // ALARM.
        switch(type){
            case CONFIG:
                // The casts assume the set holds only AccessPointConfigItem for CONFIG and only
                // AccessPointAlarm for ALARM; any other element type fails with
                // ClassCastException.
                return p -> item.indexOf(((AccessPointConfigItem) p).getConfigItem().getCode()) == -1;
            case ALARM:
                return p -> item.indexOf(((AccessPointAlarm) p).getAlarm().getAlarmCode()) == -1;
            default:
                return null;
        }
    }

    @Override
    @Transactional
    public Set<AccessPointFilters> getDoorFiltersSettings(String accessPointId, List<Integer> selectedItemsOnly) {
        Door door = ifDoorExists(accessPointId);
        // Starts from the default filters for the door's type and merges each with the stored
        // filter for the same target; stored filters whose target has no default are not returned.
        Set<AccessPointFilters> doorDefaultFilters = getDoorDefaultFiltersSettings(door);
        
        for (AccessPointFilters filter : doorDefaultFilters) {
            Iterator itr = door.getDoorFiltersConfig().iterator();
            while (itr.hasNext()) {
                AccessPointFilters doorFilter = (AccessPointFilters)itr.next();
                if (doorFilter.getTarget().equals(filter.getTarget())) {
                    //compare filter bit string if they differ replace default with custom value
                    String filtersCustomString = doorFilter.getFiltersBitString();
                    String filtersDefaultString = filter.getFiltersBitString();
                    StringBuilder mergedDefaultString = new StringBuilder();
                    // The loop runs over the stored string's length, so the default string must be
                    // at least that long.
                    int n = doorFilter.getFiltersBitString().length();
                    char c;
                    for(int i = 0; i < n; i++) {
                        c = filtersCustomString.charAt(i);
                        // The merge is all or nothing: when the stored string consists only of '2'
                        // characters, every position takes the default's character; any other
                        // character keeps the stored string whole. For example, stored "222" with
                        // default "101" gives "101", while stored "212" gives "212".
                        if('2'==c&&Pattern.matches("[2]+",filtersCustomString)) {
                            mergedDefaultString.append(filtersDefaultString.charAt(i));
                        } else {
                            mergedDefaultString.append(c);
                        }
                    }
                    // The default object is changed in place; it is a fresh instance built in
                    // getDoorDefaultFiltersSettings, not a stored row.
                    filter.setFiltersBitString(mergedDefaultString.toString());
                }
            }
        }
        
        return doorDefaultFilters;
    }
    
    private Set<AccessPointFilters> getDoorDefaultFiltersSettings(Door door) {
        Set<AccessPointFilters> accessPointFilterSet = new HashSet<AccessPointFilters>();
        
        // All default filters are loaded, then matched to the door by type id in memory.
        List<DefaultFilter>  defaultFilterItems = defaultFilterDAO.getAllAsList();

        for(DefaultFilter defaultFilter : defaultFilterItems) {
            if(defaultFilter.getDoorType().getDoorTypeId().equals(door.getDoorType().getDoorTypeId())){
                AccessPointFilters accessPointFilters = new AccessPointFilters(door.getId(), defaultFilter.getTarget(), defaultFilter.getFiltersBitString());
                accessPointFilterSet.add(accessPointFilters);
            }
        }
        
        return accessPointFilterSet;
    }
    
    @Override
    public Set<AccessPointFilters> getDoorDefaultFiltersSettings(ImportedDoor door, List<DefaultFilter> defaultFilterItems) {
        Set<AccessPointFilters> accessPointFilterSet = new HashSet<AccessPointFilters>();
    	for(DefaultFilter defaultFilter : defaultFilterItems) {
            if(defaultFilter.getDoorType().getDoorTypeId().equals(door.getDoorType().getDoorTypeId())){
                AccessPointFilters accessPointFilters = new AccessPointFilters(door.getId(), defaultFilter.getTarget(), defaultFilter.getFiltersBitString());
                accessPointFilterSet.add(accessPointFilters);
            }
        }

    	return accessPointFilterSet;
    }

    @Override
    @Transactional
    public List<DefaultFilter> getDoorDefaultFilters(){
    	return defaultFilterDAO.getAllAsList();
    }
    
    @Override
    @Transactional
    public AccessPointFilters getDoorFiltersSettingByTarget(String accessPointId, Integer target) {
        AccessPointFilters result = null;
        Door door = ifDoorExists(accessPointId);
        // When several stored filters share the target, the last one met in iteration wins.
        if(!door.getDoorFiltersConfig().isEmpty()) {
            for (AccessPointFilters doorFilterConfig : door.getDoorFiltersConfig()) {
                if(doorFilterConfig.getTarget() == target){
                    result = doorFilterConfig;
                }
            }
        }
        
        // With no stored filter for the target, an unsaved filter with the 85-character default
        // string is returned and the door's collection is not changed.
        if(result == null){
            String initialSettings = getDefaultFilterBitString();
            result = new AccessPointFilters(door.getId(), target, initialSettings);
        }
        
        return result;
    }


    @Override
    @Transactional
    public void updateDoorFiltersSetting(String accessPointId,AccessPointFilters filter) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("updating door "+accessPointId+" filter settings.");
        }
        Door door = ifDoorExists(accessPointId);
        Set<AccessPointFilters> doorFilters = door.getDoorFiltersConfig(); // get old values
        Iterator itr = null;
        // Every stored filter with the incoming target is removed, so the incoming filter replaces
        // any stored one for that target.
        itr = doorFilters.iterator();
        while (itr.hasNext()) {
            AccessPointFilters doorFilterOld = (AccessPointFilters)itr.next();
            if (filter.getTarget()==doorFilterOld.getTarget()) {
                itr.remove();
            }
        }
        // The removals reach the database before updateFiltersConfig attaches the new filter.
        sessionFactory.getCurrentSession().flush();
        door.updateFiltersConfig(filter);
    }
    
    @Override
    @Transactional
    public void updateDoorAlarmsConfig(String accessPointId,
            Set<AccessPointAlarm> accessPointAlarms) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("updating door "+accessPointId+" alarms settings.");
        }
            Door door = ifDoorExists(accessPointId);
            Set<AccessPointAlarm> doorAlarmsConfig = door.getDoorAlarmsConfig(); // get old values
            Iterator itr = null;
            // Replacement is by alarm code: stored alarms whose code matches an incoming one are
            // removed, the others stay, and each incoming alarm gets this door's id.
            for (AccessPointAlarm doorAlarm : accessPointAlarms) {
                doorAlarm.setAccessPointId(door.getId());
                itr = doorAlarmsConfig.iterator();
                while (itr.hasNext()) {
                    AccessPointAlarm doorAlarmConfigOld = (AccessPointAlarm)itr.next();
                    if (doorAlarm.getAlarm().getAlarmCode().equals(doorAlarmConfigOld.getAlarm().getAlarmCode())) {
                        itr.remove();
                    }
                }
            }// end for outer loop
            // The removals are flushed before updateAlarmsConfig adds the incoming alarms.
            sessionFactory.getCurrentSession().flush();
            door.updateAlarmsConfig(accessPointAlarms);
    }

    @Override
    @Transactional
    public Set<AccessPointAlarm> getDoorAlarmsSettings(String accessPointId, List<Integer> selectedItemsOnly) {
        Set<AccessPointAlarm> result = null;
        Door door = ifDoorExists(accessPointId);
        
        // Definitions are selected by the door type's internal id under the doorTypeId property.
        List<AlarmDefinition>  defaultAlarmDefinition = alarmDefinitionDAO.getByEqRestriction("doorTypeId", door.getDoorType().getId());
        
        // When stored alarms exist they are kept, and only codes the door lacks are filled in from
        // the definitions at their default mode. For example, stored {10} with definitions {10,11}
        // gives stored 10 plus default 11. Without stored alarms, every definition is used.
        if(!door.getDoorAlarmsConfig().isEmpty()) {
            result = new HashSet<AccessPointAlarm>(defaultAlarmDefinition.size());
            result.addAll(door.getDoorAlarmsConfig());
            
            //get codes of alarms already configured on the door
            Set<Integer> accessPointAlarmCodes = new HashSet<Integer>(result.size(),1);
            for(AccessPointAlarm accessPointAlarm : result) {
                accessPointAlarmCodes.add(accessPointAlarm.getAlarm().getAlarmCode());
            }
            //add default entries for those that aren't set
            for(AlarmDefinition alarmDefinition : defaultAlarmDefinition) {
                int alarmCode = alarmDefinition.getAlarmCode();
                if (!accessPointAlarmCodes.contains(alarmCode)) {
                    result.add(new AccessPointAlarm(door.getId(),alarmDefinition,alarmDefinition.getAlarmModeValue()));
                }
            }
        } else {
            result = new HashSet<AccessPointAlarm>(defaultAlarmDefinition.size());
            for(AlarmDefinition alarmDefinition : defaultAlarmDefinition) {
                result.add(new AccessPointAlarm(door.getId(),alarmDefinition,alarmDefinition.getAlarmModeValue()));
            }
        }
        
        // Same code selection as for config items; null means keep all.
        if (selectedItemsOnly != null) {
            result.removeIf(DoorRepositoryImpl.isNotValidItem(selectedItemsOnly, ConfigItemType.ALARM));
        }
        
        return result;
    }
    
    
    @Override
    public   Set<AccessPointAlarm> getDoorAlarmsSettingsForBulkFunctionality(ImportedDoor door,List<AlarmDefinition> defaultAlarmDefinitions) {
        Set<AccessPointAlarm> result = null;
        result = new HashSet<AccessPointAlarm>(defaultAlarmDefinitions.size());
        // Every supplied definition becomes an alarm at its default mode for the imported door; no
        // type match and no stored state are applied here.
        for(AlarmDefinition alarmDefinition : defaultAlarmDefinitions) {
            result.add(new AccessPointAlarm(door.getId(),alarmDefinition,alarmDefinition.getAlarmModeValue()));
        }
        return result;
    }
    
    @Override
    @Transactional
    public List<AlarmDefinition> getDefaultDoorAlarmsSettings() {
            return alarmDefinitionDAO.getAllAsList();
    }
    
    /**
     * IMPORTANT NOTE: This method is not just simple retrieve method. It has several side effects.
     *      1) For each system config item sets default value if not present
     *      2) Filters the resulting system config items by lock firmware version
     */
    @Override
    @Transactional
    public Set<AccessPointSystemConfig> getDoorSystemConfigsSettings(String accessPointId) {
        // All definitions are loaded, not just those of the door's type. The result holds one
        // entry per definition, so stored entries whose code has no definition are left out.
        List<SystemConfigDefinition> defaultSystemConfigDefinition = systemConfigDefinitionDAO.getAllAsList();
            Door door = ifDoorExists(accessPointId);
            door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
            Set<AccessPointSystemConfig> result;
            
            
            if (!door.getDoorSystemConfig().isEmpty()) {
                result = new HashSet<AccessPointSystemConfig>(defaultSystemConfigDefinition.size());
                Map<Integer, AccessPointSystemConfig> systemConfigs = door.getDoorSystemConfigAsMap();
                
                for (SystemConfigDefinition systemConfigDefinition : defaultSystemConfigDefinition) {
                    Integer sysConfigCode = systemConfigDefinition.getConfigCode();
                    AccessPointSystemConfig systemConfig;
                    
                    // Per definition: with no stored entry, a new one gets the default value and
                    // maximum; a stored entry with a null value is replaced by one with the
                    // default value but the stored maximum; otherwise the stored entry is used as
                    // is.
                    if ((systemConfig=systemConfigs.get(sysConfigCode)) == null) {
                        systemConfig = new AccessPointSystemConfig(
                                 door.getId(),systemConfigDefinition, systemConfigDefinition.getConfigValue(), systemConfigDefinition.getConfigMaxValue());
                    } else if(systemConfig != null && systemConfig.getSystemConfigValue() == null){
                        systemConfig = new AccessPointSystemConfig(door.getId(),systemConfigDefinition, systemConfigDefinition.getConfigValue(), systemConfig.getSysConfigMaxValue());
                    }
                    result.add(systemConfig);
                }
            } else {
                result = new HashSet<AccessPointSystemConfig>(defaultSystemConfigDefinition.size());
                // add default system config
                for (SystemConfigDefinition systemConfigDefinition : defaultSystemConfigDefinition) {
                        result.add(new AccessPointSystemConfig(door.getId(),systemConfigDefinition, systemConfigDefinition.getConfigValue(), systemConfigDefinition.getConfigMaxValue()));
                }
            }
        
            // Filtering applies to both branches alike, and only when the door reports a firmware
            // version.
            filterSystemConfigItems(result, door);
                       
        return result;
    }

    @Override
    public  Set<AccessPointSystemConfig> getDoorSystemConfigsSettingsForBulkFunctionality(
            ImportedDoor door,List<SystemConfigDefinition> defaultSystemConfigDefinition) {
            Set<AccessPointSystemConfig> result;
                // Defaults only: no stored entries are consulted and no firmware filtering runs.
                result = new HashSet<AccessPointSystemConfig>(defaultSystemConfigDefinition.size());
                // add default system config
                for (SystemConfigDefinition systemConfigDefinition : defaultSystemConfigDefinition) {
                        result.add(new AccessPointSystemConfig(door.getId(),systemConfigDefinition, systemConfigDefinition.getConfigValue(), systemConfigDefinition.getConfigMaxValue()));
                }
        return result;
        }

    @Override
    @Transactional
    public List<SystemConfigDefinition> getDefaultSystemConfigDefinition() {
        return systemConfigDefinitionDAO.getAllAsList();
    }
    
    @Override
    @Transactional
    public long getDoorOtherConfigsSettingsPulseOpen() {
        // Only the definition with code 0 counts. Its value is parsed with Integer.parseInt and
        // widened to long, so a non-numeric value throws NumberFormatException. With no code 0 the
        // result is 0.
        List<OtherConfigDefinition> defaultOtherConfigDefinition = otherConfigDefinitionDAO.getAllAsList();
        for(OtherConfigDefinition otherConfigDefinition :defaultOtherConfigDefinition){
            if(otherConfigDefinition.getConfigCode() == 0){
                return Integer.parseInt(otherConfigDefinition.getConfigValue());
            }
        }
        return 0L;
    }
    
    /**
     * Builds a DTO of defaults with no stored per-door state: type defaults for config items,
     * every alarm definition at mode 0, every system-config definition with a null value, and two
     * filters. An empty definition list leaves the matching DTO field unset.
     */
    public AccessPointDeviceSpecificCommandsDto getDefaultDeviceSpecificCommands(String accessPointId){
        AccessPointDeviceSpecificCommandsDto commandsDto = new AccessPointDeviceSpecificCommandsDto();
        Door door = ifDoorExists(accessPointId);
        Set<AccessPointConfigItem> doorDefaultConfigItems = getDoorDefaultConfigItems(door);
        commandsDto.setAccessPointConfigItems(doorDefaultConfigItems);
        
        // Every alarm definition is loaded here, not just those of the door's type.
        List<AlarmDefinition> alarmDefinitionList = alarmDefinitionDAO.getAllAsList();
        if(CollectionUtils.isNotEmpty(alarmDefinitionList)){
            Set<AccessPointAlarm> accessPointAlarms = new LinkedHashSet<AccessPointAlarm>();
            for(AlarmDefinition alarmDefinition : alarmDefinitionList){
                AccessPointAlarm accessPointAlarm = new AccessPointAlarm(door.getId(), alarmDefinition, 0);
                accessPointAlarms.add(accessPointAlarm);
            }
            commandsDto.setAccessPointAlarmConfig(accessPointAlarms);
        }

        List<SystemConfigDefinition> systemConfigDefinitionList = systemConfigDefinitionDAO.getAllAsList();
        if(CollectionUtils.isNotEmpty(systemConfigDefinitionList)){
            Set<AccessPointSystemConfig> accessPointSystemConfigs = new LinkedHashSet<AccessPointSystemConfig>();
            for(SystemConfigDefinition systemConfigDefinition : systemConfigDefinitionList){
                AccessPointSystemConfig accessPointSystemConfig = new AccessPointSystemConfig(door.getId(), systemConfigDefinition, null);
                accessPointSystemConfigs.add(accessPointSystemConfig);
            }
            commandsDto.setAccessPointSystemConfig(accessPointSystemConfigs);
        }
        
        /**
         * default recording (target 0) and reporting (target 1) filters
         */
        AccessPointFilters recordingFilter = new AccessPointFilters(door.getId(), Integer.valueOf("0"), getDefaultFilterBitString());
        AccessPointFilters reportingFilter = new AccessPointFilters(door.getId(), Integer.valueOf("1"), getDefaultFilterBitString());
        Set<AccessPointFilters> accessPointFilters = new LinkedHashSet<AccessPointFilters>(2);
        accessPointFilters.add(recordingFilter);
        accessPointFilters.add(reportingFilter);
        
        commandsDto.setAccessPointFilterConfig(accessPointFilters);
        
        return commandsDto;
    }
    
    /**
     * Returns the default filter bit string: 85 characters, all '2'.
     */
    private String getDefaultFilterBitString(){
        return StringUtils.leftPad("", 85, '2');
    }

    
    @Override
    @Transactional
    public void updateFirmwareUpgradeStatus(String doorId, FirmwareUpgradeStatus status) {
        Door door = ifDoorExists(doorId);
        // Unconfirmed doors are ignored. For confirmed doors the status and time are set; then
        // SUCCESS blanks the in-progress version, UPLOAD_FAILED leaves the attributes alone, and
        // any other status resets the upload percentage to "0".
        if (door.isConfirmed()) {
            door.setFirmwareUpgradeStatus(status);
            door.setTimeOfLastFirmwareUpgrade(new Date());
            Map<AccessPointAttribute, String> attr = door.getDoorAttributes();
            if (FirmwareUpgradeStatus.SUCCESS.equals(status)) {
                attr.put(AccessPointAttribute.FIRMWARE_VERSION_INPROGRESS, "");
                // The door's own attribute map is edited and passed to updateAttributes, which
                // loads the door again in the same transaction; errors there are logged, not
                // thrown.
                updateAttributes(doorId, attr);
            } else if (!FirmwareUpgradeStatus.UPLOAD_FAILED.equals(status)) {
               attr.put(AccessPointAttribute.FIRMWARE_UPLOAD_PERCENTAGE, "0");
               updateAttributes(doorId, attr);
            }
        }
    }
    
    @Override
    @Transactional
    public void updateRadioFirmwareUpgradeStatus(String doorId, RadioFirmwareUpgradeStatus status) {
        Door door = ifDoorExists(doorId);
        // Unlike the lock firmware status, this one is set whether or not the door is confirmed.
        door.setRadioFirmwareUpgradeStatus(status);
        door.setTimeOfLastRadioFirmwareUpgrade(new Date());
    }
    
    

    @Override
    public void updateAccessPoint(String doorId, String serialNumber,boolean updateActulaSerialNumber) {
       Door door =  ifDoorExists(doorId);
       // With the flag set, the actual serial number and the matching S2Door record (if it exists)
       // get the serial, and the door's own serialNumber stays unchanged. Without the flag, the
       // door's serialNumber is updated.
       if(updateActulaSerialNumber){
    	   door.setActualSerialNumber(serialNumber);
    	   S2Door existingDoor = (S2Door)s2doorDao.getUniqueByEqRestriction("middlewareDoorId", doorId);
    	   if(null != existingDoor){
    		   existingDoor.setSerialnumber(serialNumber);
    	   }
       }else{
    	   door.setSerialNumber(serialNumber);
       }
    }

    @Override
    @Transactional
    public void updateRadioFirmwareVersion(String doorId, String radioFirmwareVersion) {
        Door door = ifDoorExists(doorId);
        // The version goes into the door's attribute map and through updateAttributes, so a
        // failure there is logged rather than thrown.
        Map<AccessPointAttribute, String>  attr = door.getDoorAttributes();
        attr.put(AccessPointAttribute.RADIO_FIRMWARE_VERSION, radioFirmwareVersion);
        updateAttributes(doorId, attr);
        
    }
    
    @Override
    @Transactional
    public void updateDoorType(String accessPointId, DoorType doorType) {
        Door door = ifDoorExists(accessPointId);
        door.setDoorType(doorType);
        // The cache entry is replaced as well; otherwise getDoorTypeByDoorId would keep returning
        // the old type.
        setDoorTypeInCache(accessPointId, doorType);
    }
    
    @Override
    @Transactional
    public void updateDoorSystemConfigItems(String accessPointId, Set<AccessPointSystemConfig> doorConfigItemsNew) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("updating door "+accessPointId+" system config settings.");
        }
        Door door = ifDoorExists(accessPointId);
        Set<AccessPointSystemConfig> doorSystemConfigsOld = door.getDoorSystemConfig(); // get old values
        // drop old configs that are replaced by new ones with the same code
        Iterator itr = null;
        for (AccessPointSystemConfig doorSystemConfigNew : doorConfigItemsNew){
            doorSystemConfigNew.setAccessPointId(door.getId());
            itr = doorSystemConfigsOld.iterator();
            while (itr.hasNext()) {
                AccessPointSystemConfig doorSystemConfigConfigOld = (AccessPointSystemConfig)itr.next();
                // Each new entry takes over the stored entry with the same config code. If the new
                // maximum is null, the stored maximum is copied in. If the new value is null, the
                // stored value is copied in.
                if(doorSystemConfigNew.getSystemConfig().getConfigCode().equals(doorSystemConfigConfigOld.getSystemConfig().getConfigCode())){
                    //keep existing value
                    if(doorSystemConfigNew.getSysConfigMaxValue() == null){
                        doorSystemConfigNew.setSysConfigMaxValue(doorSystemConfigConfigOld.getSysConfigMaxValue());
                    }
                    if (doorSystemConfigNew.getSystemConfigValue() == null){
                        doorSystemConfigNew.setSystemConfigValue(doorSystemConfigConfigOld.getSystemConfigValue());
                    }
                    
                    //if hard limit is less than current value, need to set current value to hard limit
                    if(doorSystemConfigNew.getSysConfigMaxValue() != null && doorSystemConfigNew.getSystemConfigValue() != null 
                    		&& Integer.parseInt(doorSystemConfigNew.getSysConfigMaxValue()) < Integer.parseInt(doorSystemConfigNew.getSystemConfigValue())){
                    	// For example, a maximum of "50" with a value of "80" logs this warning
                    	// and sets the value to "50". Both are parsed with Integer.parseInt, so a
                    	// non-numeric value or maximum throws NumberFormatException.
                    	LOGGER.warn("Value(" + doorSystemConfigNew.getSystemConfigValue() + ") set for system configuration parameter" 
                    			+ doorSystemConfigNew.getSystemConfig().getConfigName() 
                    			+ "for door: " + accessPointId + " exceeded Max" + doorSystemConfigNew.getSysConfigMaxValue() 
                    			+ " value and was replaced with maximum possible value"); 
                    	doorSystemConfigNew.setSystemConfigValue(doorSystemConfigNew.getSysConfigMaxValue());
                    }
                    // Only matched old entries are removed; a new entry with no stored counterpart
                    // keeps its own null fields and is added as given.
                    itr.remove();
                }
            }
        }// end for outer loop
        // The removals are flushed before updateSystemConfig attaches the new entries.
        sessionFactory.getCurrentSession().flush();
        door.updateSystemConfig(doorConfigItemsNew);
    }

    @Override
    @Transactional
    public void updateDoorSystemConfig(String accessPointId, Map<Integer, Pair<String, String>> attributes) {
        // Each map value pairs a hard limit (left) with a soft limit (right). Entries with both
        // null are skipped; the rest become configs with a null value and the hard limit as
        // maximum, so the merge copies in the stored value and clamps it. The soft limit is used
        // only in that null test.
        Set<AccessPointSystemConfig> systemConfigs = new HashSet<AccessPointSystemConfig>();
        for (Map.Entry<Integer, Pair<String,String>> attribute : attributes.entrySet()) {
                  
            Integer code = attribute.getKey();
            String hardLimit = (String)attributes.get(code).getLeft();
            String softLimit = (String)attributes.get(code).getRight();         

            if (hardLimit == null &&  softLimit == null){
                continue;
            }
            
            // For example, code 5 with ("100", null) yields a config with maximum "100"; if a
            // stored entry for 5 holds "120", the merge lowers its value to "100".
            systemConfigs.add(new AccessPointSystemConfig(accessPointId, systemConfigDefinitionDAO.getSystemConfigDefinitionByCode(code), null, hardLimit));
        }
        
        updateDoorSystemConfigItems(accessPointId, systemConfigs);

    }
    
    @Transactional
    public String getUserLimit(String middleWareDoorId) { 
        // Goes through getDoorById, so a missing door gives UnknownIdentityException and the cache
        // is refreshed along the way.
        Door door = getDoorById(middleWareDoorId);
        return door.getUserLimit();
        
    }

    @Override
    @Transactional
    public void saveRadioCertificateUpdateDetails(String accessPointId, Set<RadioCertificateUpdate> certUpdates) {
        Door door = ifDoorExists(accessPointId);
        Set<RadioCertificateUpdate> existingUpdates = door.getDoorRadioCertificateUpdates();
        // Existing updates equal to incoming ones, as RadioCertificateUpdate.equals decides, are
        // removed and flushed before the incoming set is attached; an empty incoming set removes
        // nothing and adds nothing.
        existingUpdates.removeAll(certUpdates);
        sessionFactory.getCurrentSession().flush();
        if (!certUpdates.isEmpty()) {
            door.updateRadioCertificateUpdates(certUpdates);
        }       
    }
        
    @Override
    @Transactional
    public void updateRadioCertificateStatus(String accessPointId, String certificateAliasInRadio, RadioCertificateUpdateStatus radioCertifcateUpdateStatus){
        Door door = ifDoorExists(accessPointId);
        Set<RadioCertificateUpdate> existingUpdates = door.getDoorRadioCertificateUpdates();
        // Only the first update with a matching alias changes; with no match the call does
        // nothing.
        for(RadioCertificateUpdate radioCertificateUpdate: existingUpdates){
            if(radioCertificateUpdate.getRadioCertificateAlias().equals(certificateAliasInRadio)){
                radioCertificateUpdate.setCertificateUpdateStatus(radioCertifcateUpdateStatus);
                radioCertificateUpdate.setLastUpdated(new Date());
                break;
            }
        }
    }

    @Override
    @Transactional
    public boolean isRadioFirmwareVersionAttributeApplicable(String accessPointId) {
        boolean isRadioFirmwareApplicable = false;
        Door door = ifDoorExists(accessPointId);
        String firmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
        String internalSerialNumber = door.getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);
        // A FirmwareException is logged as a warning and the result stays false.
        try {
            isRadioFirmwareApplicable = FIRMWARE.isRadioFirmwareVersionApplicableForLock(internalSerialNumber, firmwareVersion);
        } catch (FirmwareException e) {
            LOGGER.warn("Unable to determine radio capabilities for the access point: " + accessPointId + e);
        }

        return isRadioFirmwareApplicable;
    }
    
    @Override
    @Transactional
    public boolean isAccessPointEligibleForSendExpectCommands(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        // Eligibility is the radio-initialised flag, which resetDoorUpgradeStatus clears and
        // setAccessPointEligibleForSendExpectCommands sets.
        return door.isRadioInitialized();
    }
    
    @Override
    @Transactional
    public void setAccessPointEligibleForSendExpectCommands(String accessPointId, boolean eligible) {
        Door door = ifDoorExists(accessPointId);
        door.setRadioInitialized(eligible);
    }
    
    @Override
    @Transactional
    public Set<AccessPointConfigItem> getDoorDefaultConfigItemsByCode(String accessPointId,List<Integer> codeList) {
        // Same override-by-code merge as getDoorConfigItems, but the defaults are limited to the
        // requested codes and no filter chain or selection runs; every stored item is added
        // whatever its code.
        Door door = ifDoorExists(accessPointId);
        Set<AccessPointConfigItem> doorDefaultConfigItems = getDoorDefaultConfigItemsByCode(door,codeList);
        
        for (AccessPointConfigItem doorConfigItemOld : door.getDoorConfigItems()) {
            Iterator itr = doorDefaultConfigItems.iterator();
            while (itr.hasNext()) {
                AccessPointConfigItem doorConfigItem = (AccessPointConfigItem)itr.next();
                if (doorConfigItem.getConfigItem().getCode().equals(doorConfigItemOld.getConfigItem().getCode())) {
                    itr.remove();
                }
            }
        }// end for outer loop
        doorDefaultConfigItems.addAll(door.getDoorConfigItems());
        return doorDefaultConfigItems;
    }

    private Set<AccessPointConfigItem> getDoorDefaultConfigItemsByCode(Door door,List<Integer> codeList) {
        Set<AccessPointConfigItem> accessPointConfigItems = new HashSet<AccessPointConfigItem>();

        // The DAO selects defaults by the door's type and the code list.
        List<DefaultConfigItem> defaultConfigItems = defaultConfigDAO.getByCode(door.getDoorType(), codeList);
        for(DefaultConfigItem defaultConfigItem : defaultConfigItems){
            AccessPointConfigItem configItem = new AccessPointConfigItem(door.getId(), defaultConfigItem.getConfigItemInfo(), defaultConfigItem.getValue());
            accessPointConfigItems.add(configItem);
        }

        return accessPointConfigItems;
    }   
    
    @Override
    @Transactional
    public List<DefaultConfigItem> getDoorDefaultConfigItemsByCodeForBulkDoor(DoorType doorType ,List<Integer> codeList){
        return defaultConfigDAO.getByCode(doorType, codeList);
    }

    @Override
    @Transactional
    public void saveSerialNumberLog(LogSerialNumber logSerialNumber) {
        try{
            // A DAO failure on save is reported as UnknownIdentityException for the log entry's
            // id.
            logSerialNumberDAO.save(logSerialNumber);
        }catch(DAOException e){
            throw new UnknownIdentityException(logSerialNumber.getId(), EntityType.ACCESSPOINT);
        }
    }
    
    @Override
    public void clearLogSerialNumberData(String accessPointId) {
        try{
            // Has no @Transactional of its own; a DAO failure becomes UnknownIdentityException for
            // the access point id.
            logSerialNumberDAO.removeLogSerialNumberData(accessPointId);
        }catch(DAOException e){
            throw new UnknownIdentityException(accessPointId, EntityType.ACCESSPOINT);
        }
    }

    @Override
    public void resetAccessPointSystemConfig(String accessPointId) {
        systemConfigDefinitionDAO.resetAccessPointSystemConfig(accessPointId);        
    }

    @Override
    public void clearReaderProxDescriptorData(String accessPointId) {
        
            // The descriptor is deleted by its own id after the lookup; having no descriptor is
            // not an error.
            ReaderProxDescriptor readerProxDescriptor = readerProxDescriptorDAO.getReaderProxDescriptor(accessPointId);
            if(readerProxDescriptor != null) {
                readerProxDescriptorDAO.deleteReaderProxDescriptor(readerProxDescriptor.getId());
            }
        
    }

    @Override
    public void updateProxDescriptorListForAccessPoint(ReaderProxDescriptor readerProxDescriptor) {
        readerProxDescriptorDAO.saveUpdateReaderDescriptorToRepository(readerProxDescriptor);
        
    }

    @Override
    public ReaderProxDescriptor getProxDescriptorListForAccessPoint(String accessPointId) {
        return readerProxDescriptorDAO.getReaderProxDescriptor(accessPointId);
    }

	@Override
	@Transactional
	public void addOrUpdateBatteryHistory(String accessPointId, String voltage) {
        //------------------- Convert Local Time Date to GMT Time Date ----------------------------------------
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATE_FORMAT);
        // The current instant is formatted as GMT wall-clock text and parsed back in the JVM's
        // zone, giving a Date whose local reading equals GMT. For example, at 14:00 in a UTC+2
        // zone the text is 12:00, and the stored Date reads 12:00 local. If parsing fails, the
        // timestamp stays null and the insert still runs.
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat(DATE_FORMAT);
        Date gmtDate = null;
        try{
            gmtDate = dateFormatLocal.parse(dateFormatGmt.format(new Date()));
        }catch(ParseException e){
            LOGGER.error("Error while addOrUpdateBatteryHistory to DB {}", e);
        }
        
        // Native insert with positional parameters; since no columns are named, values fill the
        // table's columns in declared order. Each call adds a new row and nothing is updated in
        // place.
        String hql = "insert into assaabloy_core_accesspoint_batteryLevel values(?,?,?)";
        Query query = sessionFactory.getCurrentSession().createSQLQuery(hql);
        query.setParameter(0, accessPointId);
        query.setParameter(1,voltage);
        query.setParameter(2, gmtDate);
        query.executeUpdate();
		
	}

	@Override
	@Transactional
	public void addOrUpdateRSSIHistory(String accessPointId, String rssiValue) {
	    //------------------- Convert Local Time Date to GMT Time Date ----------------------------------------
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATE_FORMAT);
        // Same GMT-as-local conversion as in addOrUpdateBatteryHistory.
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat(DATE_FORMAT);
        Date gmtDate = null;
        try{
            gmtDate = dateFormatLocal.parse(dateFormatGmt.format(new Date()));
        }catch(ParseException e){
            LOGGER.error("Error while addOrUpdateRSSIHistory to DB {}", e);
        }
        
        // Unlike the battery insert, this one names its three columns, and it also adds a new row
        // on every call.
        String hql = "insert into assaabloy_core_accesspoint_rssi (dsr_lock_id, dsr_rssi, dsr_log_timestamp) values(?,?,?)";
        Query query = sessionFactory.getCurrentSession().createSQLQuery(hql);
        query.setParameter(0, accessPointId);
        query.setParameter(1,rssiValue);
        query.setParameter(2, gmtDate);
        query.executeUpdate();
		
	}

	@Override
	@Transactional
	public void attatchWorkerInDB(String accessPointId) {
        // Sets the worker flag on the loaded door; detachWorkerInDB clears it for one door and
        // detachAllWorkerInDB for every row at once.
        Door door = ifDoorExists(accessPointId);
        door.setWorkerCreated(true);
		
	}

	@Override
	@Transactional
	public void detachWorkerInDB(String accessPointId) {
        Door door = ifDoorExists(accessPointId);
        door.setWorkerCreated(false);
	}
	
	@Override
	@Transactional(readOnly = true)
	public Door getDoorByIpAddress(String ipAddress) {
		return doorDAO.getDoorByIpAddress(ipAddress);
	}
	
	@Override
	@Transactional
	public void detachAllWorkerInDB() {
		// Native update of every row, bypassing the entity layer: Door objects already loaded in
		// this session keep their old flag.
		String hql = "UPDATE assaabloy_core_accesspoint SET dsr_workercreated = ?";
		Query query = sessionFactory.getCurrentSession().createSQLQuery(hql);
		query.setParameter(0, false);
		query.executeUpdate();
	}

    @Override
    public void clearAllReaderProxDescriptorData() {
        readerProxDescriptorDAO.deleteAllReaderProxDescriptor();
        
    }
    
    @Override
    public void unregisterAllConfirmedDoor() {
    	doorDAO.unregisterAllConfirmedDoor();
    }
    
    /*
     * returns only the number of confirmed doors.
     */
    @Override
    @Transactional
    public int countConfirmDoors(){
        // Native count; the cast expects the driver to return count(*) as a BigInteger, and
        // intValue keeps only its low 32 bits.
        String hql = "select count(*) from assaabloy_core_accesspoint where dsr_confirmed = true";
        Query query = sessionFactory.getCurrentSession().createSQLQuery(hql);
        return ((BigInteger)query.list().get(0)).intValue();
    }

	@Override
	@Transactional
	public void registerBulkDoors(List<Door> newDoors, List<Door> updatedDoorsList) {
		doorDAO.registerBulkDoors(newDoors , updatedDoorsList);
	}

	@Override
	@Transactional
	public Map<String, String> getSerialNumberAndDoorId() {
		return doorDAO.getSerialNumberAndDoorId();
	}
	
	@Override
    @Transactional
    public List<Door> getConfirmDoorByIds(List<String>accessPointIdList){
	     return doorDAO.getConfirmDoorByIds(accessPointIdList);
    }
	
	 @Override
	    @Transactional
	    public List<ImportedDoor> getConfirmImportedDoorByIds(List<String>accessPointIdList){
		     return doorDAO.getConfirmImportedDoorByIds(accessPointIdList);
	    }
	 
    @Override
    @Transactional
    public void purseAllS2Door(){
         s2doorDao.purseAllS2Door();
    }

	@Override
	@Transactional
	public void updateImportedDoors(List<ImportedDoor> importedDoorsList) {
		doorDAO.updateImportedDoors(importedDoorsList);
		
	}
    @Override
    @Transactional
    public void updateReloadReason(String accessPointId, AccessPointReloadReason reloadReason) {
        // Only the reload reason and the current time, formatted with the shared dateFormat, are
        // handed to updateAttributes; a missing door is logged there, not thrown.
        Map<AccessPointAttribute, String> attributes = new EnumMap<>(AccessPointAttribute.class);
        attributes.put(AccessPointAttribute.RELOAD_REASON, reloadReason.toString());
        attributes.put(AccessPointAttribute.RELOAD_TIME, dateFormat.format(Calendar.getInstance().getTime()));
        updateAttributes(accessPointId, attributes);
    }
    @Override
    @Transactional
    public void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages) {
        doorDAO.addBulkProvisioningCommands(commandQueueMessages);
    }
    
    @Transactional
    public String getTimeZoneLimit(String doorId) {
        Door door = getDoorById(doorId);
        return door.getTimeZoneLimit();
        
    }

    @Transactional
    @Override
    public BulkImportStatus updateBulkImportStatus(BulkImportStatus bulkImportStatus, boolean updateRetryCount, boolean updateCount) {
        BulkImportStatus oldBulkImportStatus = null;
        try {
            // Upsert keyed by statusId: an existing row is updated field by field and returned;
            // otherwise the passed object is saved and returned.
            Session session = sessionFactory.getCurrentSession();
            Criteria criteria = session.createCriteria(BulkImportStatus.class);
            criteria.add(Restrictions.eq("statusId", bulkImportStatus.getStatusId()));
            oldBulkImportStatus = (BulkImportStatus) criteria.uniqueResult();
            if(oldBulkImportStatus != null){
            	// A null incoming status keeps the old one.
            	oldBulkImportStatus.setStatus(bulkImportStatus.getStatus() != null ? bulkImportStatus.getStatus() : oldBulkImportStatus.getStatus());
            	if(updateRetryCount){
            		// Each call with updateRetryCount adds exactly one, whatever the incoming
            		// retry count is.
            		oldBulkImportStatus.setRetryCount(oldBulkImportStatus.getRetryCount()+1);
            	}
            	if(updateCount){
            		// The incoming count is added to the stored one, with a null stored count
            		// taken as 0; for example, stored 40 plus incoming 10 gives 50. A null
            		// incoming count fails on unboxing.
            		oldBulkImportStatus.setCount(oldBulkImportStatus.getCount() != null ? oldBulkImportStatus.getCount()+bulkImportStatus.getCount() : 0+bulkImportStatus.getCount());
            	}
            	// Start and end times are copied only when given, so a null never clears them.
            	if(bulkImportStatus.getProcessingStartTime() != null){
            		oldBulkImportStatus.setProcessingStartTime(bulkImportStatus.getProcessingStartTime());
            	}
                if(bulkImportStatus.getProcessingEndTime()!= null){
                    oldBulkImportStatus.setProcessingEndTime(bulkImportStatus.getProcessingEndTime());
                }
                // The reason is kept only when the incoming status is BULK_IMPORT_FAILED or
                // UPLOAD_FAILED, and abbreviate cuts it to at most 500 characters ending in an
                // ellipsis. Any other incoming status, null included, clears it.
                if(BulkImportFileStatus.BULK_IMPORT_FAILED == bulkImportStatus.getStatus() 
                        || BulkImportFileStatus.UPLOAD_FAILED == bulkImportStatus.getStatus()){
                    
                    if(StringUtils.isEmpty(bulkImportStatus.getReason())){
                        oldBulkImportStatus.setReason(null);
                    }else{
                        oldBulkImportStatus.setReason(StringUtils.abbreviate(bulkImportStatus.getReason(), 500));
                    }
                }else{
                    oldBulkImportStatus.setReason(null);
                }
            	session.update(oldBulkImportStatus);
            	return oldBulkImportStatus;
            }else{
            	session.save(bulkImportStatus);
            	return bulkImportStatus;
            }
        } catch (LockAcquisitionException le) {
            throw new LockUnavailableDAOException("Could not acquire database lock", le);
        } catch (HibernateException e) {
            LOGGER.error("Failed to save/update bulkImportStatus:", e);
            throw new DAOException("Failed to save/update bulkImportStatus:", e);
        }
    }
    
    @Override
    @Transactional
    public void removeAttribute(String accessPointId){
    	// Native delete of this door's EXPECTED_BATTERY_DRAIN_DATE attribute row, bound by name;
    	// an attribute map already loaded in the session is not updated by it.
    	String hql = "delete from assaabloy_core_accesspoint_doorattributes where  dsr_name='EXPECTED_BATTERY_DRAIN_DATE' and dsr_id=:accessPointId";
    	Query query = sessionFactory.getCurrentSession().createSQLQuery(hql);
    	query.setParameter("accessPointId", accessPointId);
    	query.executeUpdate();
    }
    
    @Override
    @Transactional(readOnly=true)
    public NetworkProfile getNetworkConfigurationByName(String profileName) {
        NetworkProfile networkProfile = null;
        try{
            Session session = sessionFactory.getCurrentSession();
            Criteria criteria = session.createCriteria(NetworkProfile.class);
            criteria.add(Restrictions.eq("profileName", profileName));
            // uniqueResult gives null when no profile has the name; more than one match raises a
            // HibernateException, which the catch below wraps in DAOException.
            networkProfile = (NetworkProfile) criteria.uniqueResult();
            return networkProfile;
        }catch(LockAcquisitionException le){
            throw new LockUnavailableDAOException("Could not acquire database lock",le);
        }catch (HibernateException e) {
            LOGGER.error("Error occured while looking for profile with name " + profileName + " is not found :",e);
            throw new DAOException("Error occured while looking for profile with name " + profileName + " is not found :",e);
        }
    } 

    @Override
    @Transactional
    public void updateReaderFirmwareUpgradeStatus(String doorId, ReaderFirmwareUpgradeStatus status) {
        Door door = ifDoorExists(doorId);
        door.setReaderFirmwareUpgradeStatus(status);
        // Only COMPLETED stamps the reader upgrade time; other statuses leave it as it was.
        if(ReaderFirmwareUpgradeStatus.COMPLETED.equals(status)){
            door.setTimeOfLastReaderFirmwareUpgrade(new Date());
        }
        
    }

    
	@Override
	@Transactional
	public void updateReaderFirmwareUpgradeDeatiledStatus(String doorId, String status) {
        Door door = ifDoorExists(doorId);
        door.setReaderFirmwareUpgradeDetailedStatus(status);
        // Every detailed status update stamps the reader upgrade time, which
        // updateReaderFirmwareUpgradeStatus sets only on completion.
        door.setTimeOfLastReaderFirmwareUpgrade(new Date());
	}

	@Override
	@Transactional
	 public String getReaderFirmwareUpgradeDeatiledStatus(String doorId) {
        Door door = ifDoorExists(doorId);
       return  door.getReaderFirmwareUpgradeDetailedStatus();
	}

    @Override
	@Transactional
	public void updateCCFirmwareUpgradeStatus(String doorId, FirmwareUpgradeStatus status) {
		Door door = ifDoorExists(doorId);
		// Mirrors updateFirmwareUpgradeStatus for the credential controller: confirmed doors only;
		// SUCCESS blanks CC_FIRMWARE_VERSION_INPROGRESS, UPLOAD_FAILED leaves the attributes
		// alone, and other statuses reset CC_FIRMWARE_UPLOAD_PERCENTAGE to "0".
		if (door.isConfirmed()) {
            door.setCredentialCtrlFirmwareUpgradeStatus(status);
            door.setTimeOfLastcredentialCtrlFirmwareUpgrade(new Date());
			Map<AccessPointAttribute, String> attr = door.getDoorAttributes();
			if (FirmwareUpgradeStatus.SUCCESS.equals(status)) {
				attr.put(AccessPointAttribute.CC_FIRMWARE_VERSION_INPROGRESS, "");
				updateAttributes(doorId, attr);
			} else if (!FirmwareUpgradeStatus.UPLOAD_FAILED.equals(status)) {
				attr.put(AccessPointAttribute.CC_FIRMWARE_UPLOAD_PERCENTAGE, "0");
				updateAttributes(doorId, attr);
			}
		}
	}
    
}
