/*
 * Models an access authorization: a schedule, a set of types, a starting use count, its users each
 * with a count of uses left, and its doors. Users and doors are held as objects but are mostly
 * exposed as id sets built fresh on each call, so editing a returned set changes nothing here.
 * Changes go through addUsers, removeUsers, countUse, addDoors and removeDoors. The transient
 * newUsers set tracks the users the current change adds; getCopy carries it over, and it is
 * rebuilt on demand after deserialization.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives its users access through its doors during its schedule. The door ids may include ids that
 * stand for an MSF access group rather than a lock ("dummyDoor", or ids ending in "-DSRGroup");
 * those are not authorized doors. Authorizations are equal when their ids are.
 */
public class Authorization extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    /**
     * Matched case-sensitively at the end of an id, whereas MSF_DUMMY_DOOR is matched ignoring
     * case; see isMsfGroupDoor.
     */
    private static final String MSF_GROUP_DOOR_SUFFIX = "-DSRGroup";
    private static final String MSF_DUMMY_DOOR = "dummyDoor";

    private Schedule schedule;
    private Set<AuthorizationType> authorizationTypes = new HashSet<>();
    private int useCount;
    /**
     * AuthorizationUser values are equal only when both id and count match, so the set itself
     * could hold one id twice. addUsers guards against that by id, and countUse swaps an entry
     * instead of changing it.
     */
    private Set<AuthorizationUser> users = new HashSet<>();
    /**
     * Doors are equal by id, so adding an id that is already present changes nothing.
     */
    private Set<Door> doors = new HashSet<>();
    /** Users being added to the authorization by the current change; not stored. */
    private transient Set<String> newUsers = new HashSet<>();

    /**
     * Used by getCopy, which sets the id afterward; all collections start empty.
     */
    protected Authorization() {
    }

    /**
     * Each user starts with the authorization's use count.
     */
    public Authorization(String id, Schedule schedule, Set<AuthorizationType> authorizationTypes, int useCount,
            Collection<String> userIds, Collection<String> doorIds) {
        super(id);
        this.schedule = schedule;
        // Copied into the authorization's own set, so later changes to the caller's set do not
        // reach it; a null set throws NullPointerException.
        this.authorizationTypes.addAll(authorizationTypes);
        this.useCount = useCount;
        // Every user gets the same starting count, e.g. useCount 3 with users a and b gives (a,3)
        // and (b,3). A user id given twice yields one entry, because the two entries are equal.
        for (String userId : userIds) {
            users.add(new AuthorizationUser(userId, useCount));
        }
        // Door ids become id-only Door objects; MSF group ids are kept here too and are filtered
        // out only when read through getAuthorizedDoorIds.
        addDoors(doorIds);
    }

    /**
     * A copy whose collections can be changed without changing this authorization. Not a bean
     * property: a JSON writer (the MSF bridge client) would otherwise follow copy after copy.
     */
    @Transient
    public Authorization getCopy() {
        // The schedule is shared with the original, not copied. Only the sets are new, so adding
        // or removing users, doors or types on the copy leaves this authorization untouched.
        Authorization copy = new Authorization();
        copy.setId(getId());
        copy.schedule = schedule;
        copy.authorizationTypes.addAll(authorizationTypes);
        copy.useCount = useCount;
        copy.users.addAll(users);
        copy.doors.addAll(doors);
        // Goes through getNewUsers rather than the field, because the field is null after
        // deserialization.
        copy.newUsers.addAll(getNewUsers());
        return copy;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Set<AuthorizationType> getAuthorizationTypes() {
        return authorizationTypes;
    }

    /**
     * countUse changes nothing unless this is true.
     */
    public boolean hasLimitedUseAuthorizationType() {
        return authorizationTypes.contains(AuthorizationType.LIMITED_USE);
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * The ids of the users.
     */
    public Set<String> getUsers() {
        // A LinkedHashSet built on each call. It keeps the HashSet's iteration order and drops
        // duplicate ids, and edits to it do not change the authorization.
        Set<String> userIds = new LinkedHashSet<>();
        for (AuthorizationUser user : users) {
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    public Collection<String> getAuthorizedUserIds() {
        return getUsers();
    }

    /**
     * The users with the uses each has left.
     */
    public Set<AuthorizationUser> getAuthUsers() {
        // A read-only view of the live set. It shows later changes made through countUse or
        // addUsers, but add and remove on it throw UnsupportedOperationException.
        return Collections.unmodifiableSet(users);
    }

    /**
     * The users, as users known by their id only; a new set on each call.
     */
    public Set<User> users() {
        // Each User is new and holds only the id, one per distinct user id.
        Set<User> result = new HashSet<>();
        for (String userId : getUsers()) {
            result.add(new User(userId));
        }
        return result;
    }

    public boolean isUserAuthorized(String userId) {
        // Builds the full id set on every call, so the check is linear in the number of users.
        return getUsers().contains(userId);
    }

    /**
     * Adds the given users, each unless a user with that id is already in.
     */
    public void addUsers(List<AuthorizationUser> usersToAdd) {
        // Seeded with the ids already present, so a user already in, or one listed twice in
        // usersToAdd, is skipped. The first entry for an id wins, e.g. adding (a,5) when (a,2) is
        // in keeps (a,2).
        Set<String> present = getUsers();
        for (AuthorizationUser user : usersToAdd) {
            if (present.add(user.getUserId())) {
                users.add(user);
            }
        }
    }

    /**
     * Counts one use of a LIMITED_USE authorization by the user (a one-time access the lock
     * granted): the user's remaining uses drop by one, not below zero. Returns whether a use was
     * counted.
     */
    public boolean countUse(String userId) {
        // Only LIMITED_USE authorizations count uses; for other authorizations nothing changes and
        // false is returned.
        if (!hasLimitedUseAuthorizationType()) {
            return false;
        }
        for (AuthorizationUser user : users) {
            // Users with no uses left are skipped, so the count never goes below zero, and false
            // is returned once the uses are spent.
            if (user.getUserId().equals(userId) && user.getUseCount() > 0) {
                // The entry is replaced rather than changed, because AuthorizationUser is
                // immutable and hashed by its count, e.g. (a,2) becomes (a,1). Returning right
                // after the change keeps the loop from stepping through the modified set again.
                users.remove(user);
                users.add(new AuthorizationUser(userId, user.getUseCount() - 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the given user ids as the users the current change adds.
     */
    public void addNewUsers(Set<String> userIds) {
        getNewUsers().addAll(userIds);
    }

    public Set<String> getNewUsers() {
        // Recreated on demand, because the field is transient and comes back null after
        // deserialization.
        if (newUsers == null) {
            newUsers = new HashSet<>();
        }
        return newUsers;
    }

    public void removeUsers(List<String> userIds) {
        // Removes every entry whose id is listed, whatever its remaining count. List.contains is
        // linear, so the cost grows with the number of users times the number of listed ids.
        Iterator<AuthorizationUser> iterator = users.iterator();
        while (iterator.hasNext()) {
            if (userIds.contains(iterator.next().getUserId())) {
                iterator.remove();
            }
        }
        // Removed users are also no longer counted as added by the current change.
        getNewUsers().removeAll(userIds);
    }

    /**
     * The ids of all doors, MSF group ids included.
     */
    public Set<String> getDoors() {
        // A fresh ordered set of ids, MSF group ids included; edits to it do not reach the
        // authorization.
        Set<String> doorIds = new LinkedHashSet<>();
        for (Door door : doors) {
            doorIds.add(door.getId());
        }
        return doorIds;
    }

    /**
     * The ids of the locks the authorization gives access through: the door ids without MSF group
     * ids.
     */
    public Collection<String> getAuthorizedDoorIds() {
        List<String> doorIds = new ArrayList<>();
        for (String doorId : getDoors()) {
            // Drops ids that stand for MSF access groups, e.g. "Lobby-DSRGroup" and "DUMMYDOOR"
            // are dropped while "Lobby" is kept.
            if (!isMsfGroupDoor(doorId)) {
                doorIds.add(doorId);
            }
        }
        return doorIds;
    }

    public Set<Door> getAccessPoints() {
        // A read-only view of the live door set.
        return Collections.unmodifiableSet(doors);
    }

    public void addDoors(Collection<String> doorIds) {
        for (String doorId : doorIds) {
            // Each id becomes an id-only Door; because doors are equal by id, an id already
            // present leaves the existing Door in place.
            doors.add(Door.createDoor(doorId));
        }
    }

    public void removeDoors(Collection<String> doorIds) {
        // Removes through the iterator, which allows removal during iteration without
        // ConcurrentModificationException.
        Iterator<Door> iterator = doors.iterator();
        while (iterator.hasNext()) {
            if (doorIds.contains(iterator.next().getId())) {
                iterator.remove();
            }
        }
    }

    private static boolean isMsfGroupDoor(String doorId) {
        // A null door id passes equalsIgnoreCase as false and then throws NullPointerException at
        // endsWith.
        return MSF_DUMMY_DOOR.equalsIgnoreCase(doorId) || doorId.endsWith(MSF_GROUP_DOOR_SUFFIX);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Without an id, an authorization equals only itself, in line with hashCode returning 0
        // for it.
        if (!(other instanceof Authorization) || getId() == null) {
            return false;
        }
        // Only the id counts, so two authorizations with the same id but different users or doors
        // are equal, and a set keeps whichever was added first.
        return getId().equals(((Authorization) other).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
