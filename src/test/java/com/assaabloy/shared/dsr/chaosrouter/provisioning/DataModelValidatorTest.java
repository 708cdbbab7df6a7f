/*
 * Drives changes that must be refused, mostly through provisioningService and for UUID checks
 * through DataModelValidator directly. assertRefused runs a change and requires that exact
 * exception class, with a message containing a given text, usually the offending id. After
 * refusals, tests check through entityExists that nothing was stored, and through awaitHeld that
 * each lock holds only what the accepted changes sent. All ids come from the fixture's id(), so
 * awaitHeld compares only this test's entities.
 */
package com.assaabloy.shared.dsr.chaosrouter.provisioning;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.exception.AccessPointsNotConfirmedException;
import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.EntityDataValidationException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.exception.InvalidIdentityException;
import com.assaabloy.shared.dsr.exception.MissingEntitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentitiesException;
import com.assaabloy.shared.dsr.exception.UnknownIdentityException;
import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.DoorOrigin;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What DataModelValidator refuses, through the provisioning service of the started program: a
 * refused change stores nothing and reaches no lock.
 */
public class DataModelValidatorTest extends ProvisioningFixture {

    /**
     * Used for the UUID checks, which are called directly rather than through a provisioning
     * change.
     */
    @Autowired
    private DataModelValidator dataModelValidator;

    @Test
    public void unknownIdsAreRefused() {
        String user = addUser();
        String unknownUser = id();
        String unknownDoor = id();
        // The same authorization id is used by every refused add, and later by the accepted one,
        // which shows the refusals left it free.
        String auth = id();
        // One known and one unknown user still refuse the whole authorization; the message names
        // the unknown one.
        assertRefused(UnknownIdentitiesException.class, unknownUser, () -> provisioningService.addAuthorization(
                access(auth, asList(user, unknownUser), doorA), request()));
        assertRefused(UnknownIdentitiesException.class, unknownDoor, () -> provisioningService.addAuthorization(
                access(auth, singletonList(user), doorA, unknownDoor), request()));
        assertRefused(UnknownIdentityException.class, unknownUser, () -> provisioningService.modifyUser(user(unknownUser), request()));
        // A schedule whose day period was never stored is refused with a message about the
        // reference.
        assertRefused(MissingEntitiesException.class, "Referencing", () -> provisioningService.addSchedule(new Schedule(id(), null,
                new HashSet<>(singletonList(dayPeriod(unknownUser, 17))), new HashSet<>())));
        assertFalse(queryService.entityExists(Authorization.class, auth));

        // The same id is now accepted, because it names only stored users and doors.
        provisioningService.addAuthorization(access(auth, singletonList(user), doorA), request());
        assertRefused(UnknownIdentitiesException.class, unknownUser,
                () -> provisioningService.addUsersToAuthorization(singletonList(unknownUser), auth, request()));
        // Removing a user that was never a member fails validation of the data, which is a
        // different exception class from the add case.
        assertRefused(EntityDataValidationException.class, unknownUser,
                () -> provisioningService.removeUsersFromAuthorization(auth, request(), singletonList(unknownUser)));
        // lockA ends with just the user and the authorization, and lockB holds nothing of this
        // test.
        awaitHeld(lockA, user, auth);
        awaitHeld(lockB);
    }

    @Test
    public void duplicatesAreRefused() {
        User user = user(id());
        provisioningService.addUser(user);
        assertRefused(DuplicateIdentityException.class, user.getId(), () -> provisioningService.addUser(user));
        String other = id();
        // A new id does not make a copy of another user's credential list acceptable; the refused
        // user is not stored either.
        assertRefused(EntityException.class, "same credentials",
                () -> provisioningService.addUser(new User(other, user.getCredentials(), null, 0)));
        assertFalse(queryService.entityExists(User.class, other));
        String ordinals = id();
        // Each user(..) call makes one credential with ordinal 1 and a fresh PIN, so taking one
        // from each of two users gives two credentials that both have ordinal 1.
        assertRefused(EntityException.class, "unique Ordinals", () -> provisioningService.addUser(new User(ordinals,
                asList(user(id()).getCredentials().get(0), user(id()).getCredentials().get(0)), null, 0)));

        String uuid = "0A1B2C3D-0000-4000-8000-00000000000F";
        // The two spellings differ only in case, and the check still reports them as duplicates.
        assertRefused(DuplicateIdentityException.class, uuid, () -> dataModelValidator.verifyUUIDCollection(
                asList(uuid.toLowerCase(), uuid), EntityType.USER));
    }

    @Test
    public void limitsAreRefused() {
        String first = addUser();
        String second = addUser();
        // The limit is read from a system property; with a maximum of 1, an authorization for two
        // users is refused. The finally clears it so other tests see the default limit.
        System.setProperty("dsr.limit.core.authorization.usercount.max", "1");
        try {
            assertRefused(EntityDataValidationException.class, "exceeds maximum of 1",
                    () -> provisioningService.addAuthorization(access(id(), asList(first, second), doorA), request()));
        } finally {
            System.clearProperty("dsr.limit.core.authorization.usercount.max");
        }
        // LIMITED_USE with a use count of 0 is below the minimum, and 256 is one past the maximum
        // of 255.
        assertRefused(EntityDataValidationException.class, "less than minimum", () -> provisioningService.addAuthorization(
                authorization(id(), Schedule.ALWAYS_ON, AuthorizationType.LIMITED_USE, 0, singletonList(first), doorA), request()));
        assertRefused(EntityDataValidationException.class, "exceeds maximum of 255", () -> provisioningService.addAuthorization(
                authorization(id(), Schedule.ALWAYS_ON, AuthorizationType.LIMITED_USE, 256, singletonList(first), doorA), request()));
        // 365 × 24 × 60 × 60 + 1 = 31,536,001, a time to live one past 365 days counted in
        // seconds.
        assertRefused(EntityDataValidationException.class, "time to live",
                () -> provisioningService.addUser(new User(id(), user(id()).getCredentials(), null, 365 * 24 * 60 * 60 + 1)));
        // The ALWAYS_ON schedule can be neither modified nor removed, and the two attempts raise
        // different exception classes.
        assertRefused(EntityException.class, "ALWAYS_ON", () -> provisioningService.modifySchedule(
                new Schedule(Schedule.ALWAYS_ON_ID, null, new HashSet<>(), new HashSet<>()), request()));
        assertRefused(BadParameterException.class, "ALWAYS_ON", () -> provisioningService.removeScheduleById(Schedule.ALWAYS_ON_ID));
        // An empty expected set: none of the users added here reached lockA, since every
        // authorization was refused.
        awaitHeld(lockA);
    }

    @Test
    public void badUuidsAndUnconfirmedDoorsAreRefused() {
        assertRefused(InvalidIdentityException.class, "not-a-uuid", () -> dataModelValidator.sanitizeUUID("not-a-uuid"));
        // A valid UUID comes back lower-cased.
        assertEquals("0a1b2c3d-0000-4000-8000-00000000000f", dataModelValidator.sanitizeUUID("0A1B2C3D-0000-4000-8000-00000000000F"));

        // A door registered with an UNKNOWN origin is not confirmed, so an authorization that
        // names it is refused, while the user added before it stays stored.
        String unconfirmed = doorEventInterface.registerDoorUnlessKnown("Msf_Offline", "MSF-VALIDATOR-1", DoorOrigin.UNKNOWN).getId();
        String user = addUser();
        assertRefused(AccessPointsNotConfirmedException.class, unconfirmed,
                () -> provisioningService.addAuthorization(access(id(), singletonList(user), doorA, unconfirmed), request()));
        assertTrue(queryService.entityExists(User.class, user));
    }

    /**
     * Plain access on ALWAYS_ON with a use count of 0, on the given doors.
     */
    private static Authorization access(String id, List<String> userIds, String... doorIds) {
        return authorization(id, Schedule.ALWAYS_ON, AuthorizationType.ACCESS, 0, userIds, doorIds);
    }

    private static void assertRefused(Class<? extends RuntimeException> refusal, String named, Runnable change) {
        try {
            change.run();
            // fail throws AssertionError, which is not a RuntimeException, so an accepted change
            // escapes the catch below and fails the test.
            fail("accepted, expected " + refusal.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(e.toString(), refusal, e.getClass());
            // String.valueOf turns a null message into "null" rather than throwing, so the
            // assertion reports the exception.
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(named));
        }
    }
}
