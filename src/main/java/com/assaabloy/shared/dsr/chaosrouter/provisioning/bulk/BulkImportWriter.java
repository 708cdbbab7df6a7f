/*
 * Spring Batch writer that stores each chunk through the bulk add method for its type, which is
 * fixed at construction. For group and schedule chunks, it first replaces the id-only parts built
 * by the mapper with the stored entities, fetched with one query per kind. For authorizations, it
 * checks the references, stores the rows, then queues the merged results for their locks. The
 * collaborators and the status row id come in through setters, and all of them must be set before
 * the first write.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning.bulk;

import com.assaabloy.shared.dsr.chaosrouter.provisioning.ProvisioningServiceInterface;
import com.assaabloy.shared.dsr.chaosrouter.query.QueryServiceInterface;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.AccessPointImportBean;
import com.assaabloy.shared.dsr.model.internal.BulkImportStatus;
import com.assaabloy.shared.dsr.model.internal.BulkImportType;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.provisioning.AccessControlProvisionable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.batch.item.ItemWriter;

/**
 * Stores one chunk of a bulk import file through the methods the router offers for it, and adds
 * the chunk to the import's count on its status row (access points and authorizations are counted
 * by the methods that store them). References by id (day exceptions of a group, day periods and
 * groups of a schedule, users, schedules and access points of an authorization) must be stored
 * already; an unknown id fails the chunk.
 */
public class BulkImportWriter implements ItemWriter<Object> {

    private final BulkImportType type;
    private ProvisioningServiceInterface provisioningService;
    private AccessControlProvisionable provisionable;
    private DoorEventInterface doorEventInterface;
    private QueryServiceInterface queryService;
    /**
     * Status row of this import. It is passed to the access point and authorization methods and
     * used in the count update below.
     */
    private long dbStatusId;

    public BulkImportWriter(BulkImportType type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(List<? extends Object> items) {
        switch (type) {
            case ACCESS_POINTS:
                // Returns before the count update below, so the chunk is not added to the count a
                // second time.
                doorEventInterface.addAndConfirmMultipleAccessPoint(new ArrayList<>((List<AccessPointImportBean>) items), true, dbStatusId);
                return;
            case USERS:
                // Each chunk is copied, so the service gets a list of its own rather than the
                // chunk's list.
                provisioningService.bulkAddUser(new ArrayList<>((List<User>) items));
                break;
            case DAY_PERIODS:
                provisioningService.bulkAddDayPeriod(new ArrayList<>((List<DayPeriod>) items));
                break;
            case DAY_EXCEPTIONS:
                provisioningService.bulkAddDayException(new ArrayList<>((List<DayException>) items));
                break;
            case DAY_EXCEPTION_GROUPS:
                provisioningService.bulkAddDayExceptionGroup(withStoredDayExceptions((List<DayExceptionGroup>) items));
                break;
            case SCHEDULES:
                provisioningService.bulkAddSchedule(withStoredTimeData((List<Schedule>) items));
                break;
            default:
                writeAuthorizations((List<ImportedAuthorization>) items);
                return;
        }
        // Reached only for users, day periods, day exceptions, groups and schedules; the amount
        // added is the chunk size.
        BulkImportStatus status = new BulkImportStatus();
        status.setStatusId(dbStatusId);
        status.setImportType(type);
        status.setCount((long) items.size());
        provisioningService.updateBulkImportStatus(status, false, true);
    }

    private List<DayExceptionGroup> withStoredDayExceptions(List<DayExceptionGroup> groups) {
        // Ids from every group in the chunk are collected in first-seen order, so one query covers
        // the whole chunk.
        Set<String> ids = new LinkedHashSet<>();
        groups.forEach(group -> ids.addAll(group.getDayExceptionIds()));
        Map<String, DayException> stored = stored("day exception", ids, queryService::listDayExceptions);
        List<DayExceptionGroup> result = new ArrayList<>();
        for (DayExceptionGroup group : groups) {
            // Each group is rebuilt with its own id and the stored day exceptions in place of the
            // mapper's id-only ones.
            result.add(new DayExceptionGroup(group.getId(), pick(stored, group.getDayExceptionIds())));
        }
        return result;
    }

    private List<Schedule> withStoredTimeData(List<Schedule> schedules) {
        Set<String> dayPeriodIds = new LinkedHashSet<>();
        Set<String> groupIds = new LinkedHashSet<>();
        for (Schedule schedule : schedules) {
            dayPeriodIds.addAll(schedule.getDayPeriodIds());
            groupIds.addAll(schedule.getDayExceptionGroupIds());
        }
        Map<String, DayPeriod> dayPeriods = stored("day period", dayPeriodIds, queryService::listDayPeriods);
        Map<String, DayExceptionGroup> groups = stored("day exception group", groupIds, queryService::listDayExceptionGroups);
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule : schedules) {
            // Rebuilt with the same id, keeping the null second argument the mapper gave, and with
            // the stored day periods and groups.
            result.add(new Schedule(schedule.getId(), null, pick(dayPeriods, schedule.getDayPeriodIds()),
                    pick(groups, schedule.getDayExceptionGroupIds())));
        }
        return result;
    }

    /**
     * Stores the authorizations (merged into those already stored), then queues the schedules,
     * users and authorizations they give each of their access points, as now stored: a merged
     * authorization reaches all its access points with all its users and its schedule.
     */
    private void writeAuthorizations(List<ImportedAuthorization> authorizations) {
        Map<String, ImportedAuthorization> byId = new LinkedHashMap<>();
        // A repeated id replaces the earlier row's value in the map; two rows with id A leave only
        // the second one.
        authorizations.forEach(authorization -> byId.put(authorization.getId(), authorization));
        // The first pass only checks that every referenced user, schedule and access point exists,
        // so an unknown id throws before anything is stored.
        loadReferences(authorizations, false);
        // bulkAddAuthorization takes the merged entries out of the map it is given.
        provisioningService.bulkAddAuthorization(new HashMap<>(byId), new HashSet<>(byId.keySet()), dbStatusId);
        // The second pass reads back the stored, merged authorizations by the chunk's ids and
        // queues those rather than the file rows.
        loadReferences(provisionable.getExistingAuthorizations(byId.keySet()), true);
    }

    /**
     * Looks up the users, schedules and access points the authorizations name (an unknown id fails
     * the chunk) and, when asked to, queues the authorizations for their access points.
     */
    private void loadReferences(List<ImportedAuthorization> authorizations, boolean queue) {
        Set<String> userIds = new LinkedHashSet<>();
        Set<String> scheduleIds = new LinkedHashSet<>();
        Set<String> doorIds = new LinkedHashSet<>();
        // The ids of all authorizations are gathered first, so each kind takes one query per call.
        for (ImportedAuthorization authorization : authorizations) {
            userIds.addAll(authorization.getUserIds());
            scheduleIds.add(authorization.getScheduleId());
            doorIds.addAll(authorization.getDoorIds());
        }
        Map<String, User> storedUsers = stored("user", userIds, queryService::listUsers);
        Map<String, Schedule> storedSchedules = stored("schedule", scheduleIds, queryService::listSchedules);
        if (!queue) {
            // Check only: the result is discarded, but an unknown door id still throws.
            stored("access point", doorIds, queryService::listAccessPoints);
            return;
        }
        Map<String, UserDto> users = new HashMap<>();
        // The service takes users as DTOs, so each stored user is wrapped.
        storedUsers.forEach((id, user) -> users.put(id, new UserDto(user)));
        Map<String, ScheduleDto> schedules = new HashMap<>();
        storedSchedules.forEach((id, schedule) -> {
            ScheduleDto dto = new ScheduleDto(id);
            dto.setSchedule(schedule);
            schedules.put(id, dto);
        });
        // Stored door ids that are no lock (MSF access groups) are left out.
        Set<String> locks = new LinkedHashSet<>();
        if (!doorIds.isEmpty()) {
            // Queried directly rather than through stored(), so ids that the query does not return
            // are skipped instead of failing.
            queryService.listAccessPoints(new ArrayList<>(doorIds)).forEach(door -> locks.add(door.getId()));
        }
        // When no door of the chunk is a lock, nothing is queued.
        if (!locks.isEmpty()) {
            provisioningService.loadBulkProvisioningData(authorizations, locks, users, schedules);
        }
    }

    /**
     * Fetches all ids in one call and indexes the results by id; when ids is empty, the finder is
     * not called. For example, ids {a, b, c} with a finder that returns a and c throws, naming
     * [b].
     */
    private <T extends PersistenceBase> Map<String, T> stored(String what, Collection<String> ids,
            Function<List<String>, List<T>> finder) {
        Map<String, T> stored = new HashMap<>();
        if (!ids.isEmpty()) {
            finder.apply(new ArrayList<>(ids)).forEach(entity -> stored.put(entity.getId(), entity));
        }
        Set<String> unknown = new LinkedHashSet<>(ids);
        unknown.removeAll(stored.keySet());
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown " + what + " ids in " + type.getFileName() + ": " + unknown);
        }
        return stored;
    }

    private static <T> Set<T> pick(Map<String, T> stored, List<String> ids) {
        Set<T> picked = new HashSet<>();
        // This relies on stored() having proved every id is present, and a repeated id collapses
        // into one entry.
        ids.forEach(id -> picked.add(stored.get(id)));
        return picked;
    }

    public void setProvisioningService(ProvisioningServiceInterface provisioningService) {
        this.provisioningService = provisioningService;
    }

    public void setProvisionable(AccessControlProvisionable provisionable) {
        this.provisionable = provisionable;
    }

    public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
        this.doorEventInterface = doorEventInterface;
    }

    public void setQueryService(QueryServiceInterface queryService) {
        this.queryService = queryService;
    }

    public void setDbStatusId(long dbStatusId) {
        this.dbStatusId = dbStatusId;
    }
}
