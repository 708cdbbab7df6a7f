/*
 * Declares the storage operations of provisioning, grouped by entity: single add, modify and
 * remove, bulk add from lists, and remove-all, with ids passed as strings. Callers choose which to
 * call and in which order. The implementation below runs each call in a transaction and reports
 * unknown ids on removal with UnknownIdentityException, without rolling back.
 */
package com.assaabloy.shared.dsr.provisioning;

import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Cardholder;
import com.assaabloy.shared.dsr.model.internal.ImportedAuthorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleType;

import java.util.List;
import java.util.Set;

/**
 * Stores the provisioning data: users, cardholders, schedules and their time data,
 * authorizations, access point modes and board serial number changes. It changes only the stored
 * data; what the locks must be sent is worked out by the callers.
 */
public interface AccessControlProvisionable {

    // Users and cardholders

    void addUser(User user);

    /**
     * In the implementation this is a merge, so an unknown user is inserted rather than rejected.
     */
    void modifyUser(User user);

    /**
     * An unknown id throws UnknownIdentityException; unlike removeUserCascading, authorizations
     * still holding the user are not touched.
     */
    void removeUserById(String userId);

    /**
     * Removes the user from every authorization, then removes the user.
     */
    void removeUserCascading(String userId);

    void bulkAddUser(List<User> users);

    void removeAllUsers();

    /**
     * Unlike removeAllUsers, the implementation first takes every user out of every authorization.
     */
    void removeAllUser();

    void addCardholder(Cardholder cardholder);

    /**
     * Throws UnknownIdentityException when the cardholder is not stored.
     */
    void modifyCardholder(Cardholder cardholder);

    /**
     * Only the cardholder's id is used to find the row to delete.
     */
    void removeCardholder(Cardholder cardholder);

    // Schedules and their time data

    void addSchedule(Schedule schedule);

    void modifySchedule(Schedule schedule);

    void removeScheduleById(String scheduleId);

    void bulkAddSchedule(List<Schedule> schedules);

    void removeAllSchedules();

    /**
     * Unlike removeAllSchedules, this also deletes the authorizations and access point modes that
     * use client-made schedules.
     */
    void removeAllSchedule();

    /**
     * The stored schedule of the predefined type, created when missing.
     */
    Schedule getPredefinedSchedule(ScheduleType scheduleType);

    void addDayPeriod(DayPeriod dayPeriod);

    void modifyDayPeriod(DayPeriod dayPeriod);

    void removeDayPeriod(String dayPeriodId);

    void bulkAddDayPeriod(List<DayPeriod> dayPeriods);

    void removeAllDayPeriod();

    void addDayException(DayException dayException);

    void modifyDayException(DayException dayException);

    void removeDayException(String dayExceptionId);

    void bulkAddDayException(List<DayException> dayExceptions);

    void removeAllDayException();

    void addDayExceptionGroup(DayExceptionGroup dayExceptionGroup);

    void modifyDayExceptionGroup(DayExceptionGroup dayExceptionGroup);

    void removeDayExceptionGroup(String dayExceptionGroupId);

    void bulkAddDayExceptionGroup(List<DayExceptionGroup> dayExceptionGroups);

    void removeAllDayExceptionGroup();

    // Authorizations

    void addAuthorization(Authorization authorization);

    void modifyAuthorization(Authorization authorization);

    void removeAuthorizationById(String authorizationId);

    void removeAllAuthorizations();

    /**
     * In the implementation it has the same effect as removeAllAuthorizations.
     */
    void removeAllAuthorization();

    /**
     * The stored authorizations among the given ids, in their bulk import form.
     */
    List<ImportedAuthorization> getExistingAuthorizations(Set<String> authorizationIds);

    /**
     * The first set is inserted as new rows and the second is merged into existing ones;
     * getExistingAuthorizations lets a caller split an import between the two.
     */
    void bulkAddAuthorization(Set<ImportedAuthorization> authorizationsToBeInserted,
            Set<ImportedAuthorization> authorizationsToBeModified);

    /**
     * Counts one use of the user's limited-use authorizations at the access point.
     */
    void updateOneTimeAuthUseCount(String accessPointId, String userId);

    // Access point modes

    void addAccessPointMode(AccessPointMode accessPointMode);

    void modifyAccessPointMode(AccessPointMode accessPointMode);

    void removeAccessPointMode(String accessPointModeId);

    void removeAllAccessPointModes();

    // Access points and their serial numbers

    void removeAllAccessPoint();

    /**
     * Stores the requested board serial number change of a lock.
     */
    void changeSerialNumber(BoardSerialNumber boardSerialNumber);

    /**
     * Deletes the stored change for the lock if there is one; a lock without one is not an error.
     */
    void removeBoardSerialNumberData(String lockId);
}
