/*
 * Reads and writes doors, their door types and related command queue messages through the
 * Hibernate session bound to the current transaction. Writes join the caller's transaction or open
 * one, and most queries run read-only. Lookups by a single field return null when nothing matches,
 * while getById throws IdNotFoundDAOException, which does not mark the transaction for rollback,
 * so a caller may catch it and go on. The paged search list is built as HQL text from fixed
 * clauses and a whitelisted sort property, with all input bound as parameters.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate implementation of the door store. Runs in the caller's transaction, or in its own when
 * called outside one (doors are mapped eagerly, so they can be read after it). An unknown id is not
 * a failure of the caller's transaction.
 */
@Transactional(noRollbackFor = IdNotFoundDAOException.class)
public class DoorDAOImpl implements DoorDAO {

    /**
     * Key of the params map entry that carries the DoorType in getByParamsOnTwoColumns, and also
     * the association path aliased there.
     */
    private static final String DOOR_TYPE_PARAM = "doorType";

    /** Door properties a door list may be sorted by. */
    private static final List<String> SORT_PROPERTIES = Arrays.asList("id", "serialNumber", "actualSerialNumber",
            "ipAddress", "confirmed", "connected", "online", "synchStatus", "lastSyncTime", "timeOfLastHouseKeeping");

    private final SessionFactory sessionFactory;

    public DoorDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = IdNotFoundDAOException.class)
    public Door getById(String id) {
        // A null id skips the session lookup and is reported as not found, the same as an id with
        // no row; session.get gives null for a missing row.
        Door door = id == null ? null : (Door) session().get(Door.class, id);
        if (door == null) {
            throw new IdNotFoundDAOException("No access point with id " + id);
        }
        return door;
    }

    @Override
    public Door saveOrUpdate(Door door) {
        session().saveOrUpdate(door);
        return door;
    }

    @Override
    public void delete(Door door) {
        // The door is reloaded by id so the instance this session manages is the one deleted; a
        // door already gone is ignored.
        Object stored = session().get(Door.class, door.getId());
        if (stored != null) {
            session().delete(stored);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> getAllAsList() {
        return session().createCriteria(Door.class).list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Door getUniqueByEqRestriction(String propertyName, Object value) {
        // All matching rows are loaded and the first returned, in no defined order; null when none
        // match.
        List<Door> doors = session().createCriteria(Door.class).add(Restrictions.eq(propertyName, value)).list();
        return doors.isEmpty() ? null : doors.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> getByInRestriction(String propertyName, List<String> values) {
        // A null or empty list returns an empty result without querying, since the IN restriction
        // needs at least one value.
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        return session().createCriteria(Door.class).add(Restrictions.in(propertyName, values)).list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> getByParamsOnTwoColumns(Map<Object, Object> params) {
        // The DoorType entry is required: without it getDoorTypeId() throws NullPointerException.
        DoorType doorType = (DoorType) params.get(DOOR_TYPE_PARAM);
        List<Map.Entry<Object, Object>> columns = new ArrayList<>();
        // Every other entry is read as a Door property name (its key via String.valueOf) and the
        // value that property must equal.
        for (Map.Entry<Object, Object> param : params.entrySet()) {
            if (!DOOR_TYPE_PARAM.equals(param.getKey())) {
                columns.add(param);
            }
        }
        Criteria criteria = session().createCriteria(Door.class).createAlias(DOOR_TYPE_PARAM, "type")
                .add(Restrictions.eq("type.doorTypeId", doorType.getDoorTypeId()));
        // Two columns are ORed: {doorType=T, serialNumber=S, ipAddress=I} finds doors of type T
        // whose serial number is S or whose IP address is I. One column is a plain equality; none,
        // or more than two, leaves only the type restriction.
        if (columns.size() == 2) {
            criteria.add(Restrictions.or(eq(columns.get(0)), eq(columns.get(1))));
        } else if (columns.size() == 1) {
            criteria.add(eq(columns.get(0)));
        }
        return criteria.list();
    }

    private static org.hibernate.criterion.Criterion eq(Map.Entry<Object, Object> column) {
        return Restrictions.eq(String.valueOf(column.getKey()), column.getValue());
    }

    @Override
    @Transactional(readOnly = true)
    public DoorType getDoorTypeByDoorId(String id) {
        // uniqueResult gives null for an unknown id; id is the door's identifier, so at most one
        // row matches.
        return (DoorType) session().createQuery("select d.doorType from Door d where d.id = :id")
                .setParameter("id", id).uniqueResult();
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationStatus getSyncStatus(String id) {
        return (SynchronizationStatus) session().createQuery("select d.synchStatus from Door d where d.id = :id")
                .setParameter("id", id).uniqueResult();
    }

    /**
     * Confirmed doors never housekept, or last housekept longer than repeatInterval milliseconds
     * ago, longest waiting first.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<String> getAccessPointsTriggeredForHouseKeeping(long repeatInterval, int maxNumberOfAccessPoints) {
        // Cut-off is now minus repeatInterval; an interval of 3,600,000 ms selects doors last
        // housekept more than an hour ago.
        Calendar before = new GregorianCalendar();
        before.setTimeInMillis(System.currentTimeMillis() - repeatInterval);
        // The is-null test is needed because comparing a null timestamp with :before matches no
        // row, which would leave never-housekept doors out.
        Query query = session().createQuery("select d.id from Door d where d.confirmed = :confirmed"
                + " and (d.timeOfLastHouseKeeping is null or d.timeOfLastHouseKeeping < :before)"
                + " order by d.timeOfLastHouseKeeping");
        query.setBoolean("confirmed", true);
        query.setCalendar("before", before);
        // A maximum of zero or less means no limit.
        if (maxNumberOfAccessPoints > 0) {
            query.setMaxResults(maxNumberOfAccessPoints);
        }
        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> allOfType(DoorType doorType) {
        return session().createQuery("select d from Door d join d.doorType t where t.doorTypeId = :doorTypeId")
                .setParameter("doorTypeId", doorType.getDoorTypeId()).list();
    }

    /**
     * The doors whose id or serial number contains the search term (any case); every door when the
     * term is empty.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Door> getAccessPointsList(String searchTerm) {
        return getAccessPointsList(searchTerm, null, null, 0, 0, null);
    }

    /**
     * As getAccessPointsList(searchTerm), limited to the doors whose sync status is one of the
     * filter list's names (when it has any), sorted by the named door property (ascending unless
     * sortOrder is "desc"), one page of them (maxResults 0: all).
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> getAccessPointsList(String searchTerm, String sortBy, String sortOrder, int offset, int maxResults,
            List<String> filterList) {
        // A null, empty or whitespace-only term drops the search clause, so every door matches.
        boolean search = searchTerm != null && !searchTerm.trim().isEmpty();
        List<SynchronizationStatus> statuses = new ArrayList<>();
        // Filter names are matched to SynchronizationStatus constants ignoring case; a name that
        // matches no constant adds nothing.
        for (String filter : filterList == null ? Collections.<String>emptyList() : filterList) {
            for (SynchronizationStatus status : SynchronizationStatus.values()) {
                if (status.name().equalsIgnoreCase(filter)) {
                    statuses.add(status);
                }
            }
        }
        // A non-empty filter list whose names all failed to match adds " and 1 = 0", so the result
        // is empty rather than unfiltered.
        boolean filtered = filterList != null && !filterList.isEmpty();
        // "1 = 1" lets each optional clause begin with " and".
        StringBuilder hql = new StringBuilder("from Door d where 1 = 1");
        if (search) {
            hql.append(" and (lower(d.id) like :term or lower(d.serialNumber) like :term)");
        }
        if (filtered) {
            hql.append(statuses.isEmpty() ? " and 1 = 0" : " and d.synchStatus in (:statuses)");
        }
        // Only whitelisted property names are written into the HQL text, since an order-by column
        // cannot be a bound parameter; any other value, null included, sorts by serialNumber.
        String sortProperty = SORT_PROPERTIES.contains(sortBy) ? sortBy : "serialNumber";
        hql.append(" order by d.").append(sortProperty).append("desc".equalsIgnoreCase(sortOrder) ? " desc" : " asc");
        Query query = session().createQuery(hql.toString());
        if (search) {
            // The term is trimmed, lower-cased and wrapped in % for a contains match, so " AB12 "
            // becomes "%ab12%" and matches against the lower-cased id and serial number.
            query.setParameter("term", "%" + searchTerm.trim().toLowerCase() + "%");
        }
        if (filtered && !statuses.isEmpty()) {
            query.setParameterList("statuses", statuses);
        }
        // A negative offset is raised to 0; maxResults of 0 or less returns every row from the
        // offset on.
        query.setFirstResult(Math.max(offset, 0));
        if (maxResults > 0) {
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<String> getDisabledDoorIds() {
        return session().createQuery("select d.id from Door d where d.synchStatus = :status")
                .setParameter("status", SynchronizationStatus.DISABLED).list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<String> getConfirmedDoorIds() {
        return session().createQuery("select d.id from Door d where d.confirmed = :confirmed")
                .setBoolean("confirmed", true).list();
    }

    /**
     * The door type is matched by its doorTypeId (e.g. "SxPx_Batteries") or by its id.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<String> getConfirmedDoorIdsByDoorType(String doorTypeId) {
        // One string is compared with both doorTypeId and id, so a door type matches when either
        // equals it.
        return session().createQuery("select d.id from Door d join d.doorType t where d.confirmed = :confirmed"
                + " and (t.doorTypeId = :doorType or t.id = :doorType)")
                .setBoolean("confirmed", true).setParameter("doorType", doorTypeId).list();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Door getDoorByIpAddress(String ipAddress) {
        // Only the first door with the address is fetched; with no order clause, which one is not
        // fixed when several share it.
        List<Door> doors = session().createQuery("from Door d where d.ipAddress = :ipAddress")
                .setParameter("ipAddress", ipAddress).setMaxResults(1).list();
        return doors.isEmpty() ? null : doors.get(0);
    }

    /**
     * Removes every confirmed door.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void unregisterAllConfirmedDoor() {
        // Each confirmed door is loaded and deleted through the session, not by one bulk HQL
        // delete, so Hibernate's per-entity delete handling runs for every door.
        List<Door> doors = session().createQuery("from Door d where d.confirmed = :confirmed")
                .setBoolean("confirmed", true).list();
        for (Door door : doors) {
            session().delete(door);
        }
    }

    /**
     * Stores the new doors and the changes made to the updated ones (which may come from another
     * session).
     */
    @Override
    public void registerBulkDoors(List<Door> newDoors, List<Door> updatedDoors) {
        Session session = session();
        // New doors are inserted with save; updated ones are merged, which copies their state onto
        // the instance this session manages, loading it if needed, and leaves the passed object
        // detached.
        for (Door door : newDoors) {
            session.save(door);
        }
        for (Door door : updatedDoors) {
            session.merge(door);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Map<String, String> getSerialNumberAndDoorId() {
        // Maps serial number to id; when two doors share a serial number, the one read later
        // replaces the earlier entry.
        Map<String, String> doorIds = new HashMap<>();
        for (Object[] row : (List<Object[]>) session().createQuery("select d.serialNumber, d.id from Door d").list()) {
            doorIds.put((String) row[0], (String) row[1]);
        }
        return doorIds;
    }

    /**
     * The doors with the ids, confirmed or not (the caller confirms those that are not).
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Door> getConfirmDoorByIds(List<String> accessPointIds) {
        // A null or empty id list returns an empty list without querying, since the IN clause
        // needs at least one value.
        if (accessPointIds == null || accessPointIds.isEmpty()) {
            return new ArrayList<>();
        }
        return session().createQuery("from Door d where d.id in (:ids)").setParameterList("ids", accessPointIds).list();
    }

    /**
     * The doors with the ids in their bulk import form.
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<ImportedDoor> getConfirmImportedDoorByIds(List<String> accessPointIds) {
        // Same guard as getConfirmDoorByIds: no ids, no query.
        if (accessPointIds == null || accessPointIds.isEmpty()) {
            return new ArrayList<>();
        }
        return session().createQuery("from ImportedDoor d where d.id in (:ids)").setParameterList("ids", accessPointIds).list();
    }

    /**
     * Stores the imported doors' changes together with the queue messages built for them (the
     * messages are not part of the door's mapping).
     */
    @Override
    public void updateImportedDoors(List<ImportedDoor> importedDoors) {
        Session session = session();
        for (ImportedDoor door : importedDoors) {
            // The door's state is merged, then its messages are saved in the same transaction, so
            // door and messages commit or roll back together.
            session.merge(door);
            for (CommandQueueMessage message : door.getCommandQueueMessages()) {
                session.save(message);
            }
        }
    }

    @Override
    public void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages) {
        Session session = session();
        // All messages are inserted in the current transaction; a runtime failure on any of them
        // rolls back the whole batch.
        for (CommandQueueMessage message : commandQueueMessages) {
            session.save(message);
        }
    }
}
