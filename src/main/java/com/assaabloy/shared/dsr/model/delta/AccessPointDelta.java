/*
 * Collects, for one access point, the users, schedules, authorizations and modes to add, modify or
 * remove, plus a pending serial number change and controller firmware upgrade. Calculators fill a
 * delta through the add methods. mergeAccessPointDelta folds two deltas for the same access point
 * into a fresh one through the private addAll, copying the first delta's contents before the
 * second's. Users and authorizations sit in lists, so duplicates and order survive a merge, while
 * schedules and modes sit in insertion-ordered sets. Getters hand out the live collections, so
 * anything a caller does to them changes the delta.
 */
package com.assaabloy.shared.dsr.model.delta;

import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.AddUserToAuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.UpgradeControllerFirmware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Everything that must change on one access point: users, schedules, authorizations and access
 * point modes to add, modify or remove, and an optional serial number change. Schedules and modes
 * are kept once per id; users and authorizations in the order they were added.
 */
public class AccessPointDelta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The access point this delta targets; a merge keeps the first delta's one and ignores the
     * second's.
     */
    private final AccessPointDto accessPoint;

    /**
     * Lists keep every entry: the same user added twice, or present in both merged deltas, appears
     * twice.
     */
    private final List<UserDto> addedUsers = new ArrayList<>();
    private final List<UserDto> modifiedUsers = new ArrayList<>();
    private final List<UserDto> removedUsers = new ArrayList<>();

    /**
     * Insertion-ordered sets: an entry equal to one already present is not added, so the earlier
     * one stays.
     */
    private final Set<ScheduleDto> addedSchedules = new LinkedHashSet<>();
    private final Set<ScheduleDto> modifiedSchedules = new LinkedHashSet<>();
    private final Set<ScheduleDto> removedSchedules = new LinkedHashSet<>();

    private final List<AuthorizationDto> addedAuthorizations = new ArrayList<>();
    private final List<AuthorizationDto> modifiedAuthorizations = new ArrayList<>();
    private final List<AuthorizationDto> removedAuthorizations = new ArrayList<>();

    /**
     * AccessPointModeDto compares by id only, so when both merged deltas hold a mode with id m1,
     * the merged set keeps the first delta's object and drops the second's, even if its type or
     * schedule differ.
     */
    private final Set<AccessPointModeDto> addedAccessPointModes = new LinkedHashSet<>();
    private final Set<AccessPointModeDto> modifiedAccessPointModes = new LinkedHashSet<>();
    private final Set<AccessPointModeDto> removedAccessPointModes = new LinkedHashSet<>();

    /**
     * Both stay null until set; null means no change of that kind for this access point.
     */
    private BoardSerialNumber boardSerialNumber;
    private UpgradeControllerFirmware upgradeControllerFirmware;

    public AccessPointDelta(AccessPointDto accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * Combines two deltas of the same access point into a new one holding the changes of both. A
     * serial number change or firmware upgrade of the second delta wins over the first's.
     */
    public static AccessPointDelta mergeAccessPointDelta(AccessPointDelta first, AccessPointDelta second) {
        // A new delta is built so that neither input is changed; the collections are filled
        // element by element, but the elements themselves are shared with the inputs.
        AccessPointDelta merged = new AccessPointDelta(first.accessPoint);
        // The first delta's entries go in before the second's, which fixes list order and decides
        // which of two equal set entries is kept.
        merged.addAll(first);
        merged.addAll(second);
        // Example: first has serial number S1 and second has none, so merged gets S1; if second
        // had S2, merged would get S2.
        merged.boardSerialNumber = second.boardSerialNumber != null ? second.boardSerialNumber : first.boardSerialNumber;
        merged.upgradeControllerFirmware = second.upgradeControllerFirmware != null
                ? second.upgradeControllerFirmware : first.upgradeControllerFirmware;
        return merged;
    }

    /**
     * Appends every collection of other to the matching collection here; lists grow by all
     * entries, sets only by entries not already present.
     */
    private void addAll(AccessPointDelta other) {
        addedUsers.addAll(other.addedUsers);
        modifiedUsers.addAll(other.modifiedUsers);
        removedUsers.addAll(other.removedUsers);
        addedSchedules.addAll(other.addedSchedules);
        modifiedSchedules.addAll(other.modifiedSchedules);
        removedSchedules.addAll(other.removedSchedules);
        addedAuthorizations.addAll(other.addedAuthorizations);
        modifiedAuthorizations.addAll(other.modifiedAuthorizations);
        removedAuthorizations.addAll(other.removedAuthorizations);
        addedAccessPointModes.addAll(other.addedAccessPointModes);
        modifiedAccessPointModes.addAll(other.modifiedAccessPointModes);
        removedAccessPointModes.addAll(other.removedAccessPointModes);
    }

    public AccessPointDto getAccessPoint() {
        return accessPoint;
    }

    public void addAddedUser(UserDto user) {
        addedUsers.add(user);
    }

    public void addAllAddedUser(Collection<? extends UserDto> users) {
        addedUsers.addAll(users);
    }

    /**
     * Users that are new to this access point because they were added to an authorization are
     * added to it like any other new user.
     */
    public void addAllAddedUserToAuthorization(Collection<? extends AddUserToAuthorizationDto> users) {
        // AddUserToAuthorizationDto is a UserDto, so these entries share the added-users list with
        // ordinary new users and keep their authorization id on the object itself.
        addedUsers.addAll(users);
    }

    public void addModifiedUser(UserDto user) {
        modifiedUsers.add(user);
    }

    public void addRemovedUser(UserDto user) {
        removedUsers.add(user);
    }

    public void addAllRemovedUser(Collection<? extends UserDto> users) {
        removedUsers.addAll(users);
    }

    /**
     * Returns the live list, not a copy, as the other getters do.
     */
    public List<UserDto> getAddedUsers() {
        return addedUsers;
    }

    public List<UserDto> getModifiedUsers() {
        return modifiedUsers;
    }

    public List<UserDto> getRemovedUsers() {
        return removedUsers;
    }

    public void addAddedSchedule(ScheduleDto schedule) {
        addedSchedules.add(schedule);
    }

    public void addAllAddedSchedule(Collection<ScheduleDto> schedules) {
        addedSchedules.addAll(schedules);
    }

    public void addModifiedSchedule(ScheduleDto schedule) {
        modifiedSchedules.add(schedule);
    }

    public void addRemovedSchedule(ScheduleDto schedule) {
        removedSchedules.add(schedule);
    }

    public Set<ScheduleDto> getAddedSchedules() {
        return addedSchedules;
    }

    public Set<ScheduleDto> getModifiedSchedules() {
        return modifiedSchedules;
    }

    public Set<ScheduleDto> getRemovedSchedules() {
        return removedSchedules;
    }

    public void addAddedAuthorization(AuthorizationDto authorization) {
        addedAuthorizations.add(authorization);
    }

    public void addAllAddedAuthorization(Collection<AuthorizationDto> authorizations) {
        addedAuthorizations.addAll(authorizations);
    }

    public void addModifiedAuthorization(AuthorizationDto authorization) {
        modifiedAuthorizations.add(authorization);
    }

    public void addRemovedAuthorization(AuthorizationDto authorization) {
        removedAuthorizations.add(authorization);
    }

    public List<AuthorizationDto> getAddedAuthorizations() {
        return addedAuthorizations;
    }

    public List<AuthorizationDto> getModifiedAuthorizations() {
        return modifiedAuthorizations;
    }

    public List<AuthorizationDto> getRemovedAuthorizations() {
        return removedAuthorizations;
    }

    public void addAddedAccessPointModes(AccessPointModeDto accessPointMode) {
        addedAccessPointModes.add(accessPointMode);
    }

    public void addAllAddedAccessPointModes(Collection<AccessPointModeDto> accessPointModes) {
        addedAccessPointModes.addAll(accessPointModes);
    }

    public void addModifiedAccessPointModes(AccessPointModeDto accessPointMode) {
        modifiedAccessPointModes.add(accessPointMode);
    }

    public void addRemovedAccessPointModes(AccessPointModeDto accessPointMode) {
        removedAccessPointModes.add(accessPointMode);
    }

    public Set<AccessPointModeDto> getAddedAccessPointModes() {
        return addedAccessPointModes;
    }

    public Set<AccessPointModeDto> getModifiedAccessPointModes() {
        return modifiedAccessPointModes;
    }

    public Set<AccessPointModeDto> getRemovedAccessPointModes() {
        return removedAccessPointModes;
    }

    /**
     * Null when no serial number change is pending; a merge takes the second delta's value
     * whenever it is not null.
     */
    public BoardSerialNumber getBoardSerialNumber() {
        return boardSerialNumber;
    }

    public void setBoardSerialNumber(BoardSerialNumber boardSerialNumber) {
        this.boardSerialNumber = boardSerialNumber;
    }

    /**
     * Read back only by the merge, where a non-null value from the second delta replaces the
     * first's.
     */
    public void setUpgradeControllerFirmware(UpgradeControllerFirmware upgradeControllerFirmware) {
        this.upgradeControllerFirmware = upgradeControllerFirmware;
    }
}
