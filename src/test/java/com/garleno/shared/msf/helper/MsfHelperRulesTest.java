/*
 * Each test drives the provisioning service or MsfHelper against the MsfBridgeStub held in bridge.
 * It then checks the stub's stored bodies, a returned map, or the credential numbers that
 * credentialsSentFrom collects from callback events for one source. The flag test expects nothing
 * to reach the stub at all. The error test swaps in a fresh stub that refuses the helper's token,
 * and the two trail tests seed audit entries at chosen times and read back which ones come
 * through.
 */
package com.garleno.shared.msf.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.stubs.server.MsfBridgeStub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the MSF bridge client rests on: the enable.for.msf flag, an error status from the
 * bridge, the audit trail's date window and its pages.
 */
public class MsfHelperRulesTest extends MsfBridgeFixture {

    @Test
    public void withTheFlagOffNothingIsSent() {
        logService.setConfigProperty("enable.for.msf", "false");
        String door = msfDoor("Back door");
        Authorization authorization = access(door, "1234");
        provisioningService.addAuthorization(authorization, UUID.randomUUID());
        // With the flag off, the answer must equal the immutable request exactly, without the
        // otpEnabled and otpRevalidation keys that MsfHelperTest gets back.
        Map<String, Object> otp = Collections.singletonMap("accessAreaId", door);
        assertEquals(otp, provisioningService.processOTPConfiguration(otp, HttpMethod.POST));
        provisioningService.regulateMSFAuditTrails(true);
        // The test reads the executor's private service field by reflection and takes a null value
        // as the sign that no trail poller was started.
        assertNull(ReflectionTestUtils.getField(msfFetchTrailExecutor, "service"));
        // Each resource is looked up by the key MsfBridgeStub files it under: door id, schedule
        // id, authorization id, and the user id inside the visitor body.
        assertFalse(bridge.stored("access-area").containsKey(door));
        assertFalse(bridge.stored("schedule").containsKey(authorization.getSchedule().getId()));
        assertFalse(bridge.stored("access-profile").containsKey(authorization.getId()));
        assertFalse(bridge.stored("visitor").containsKey(authorization.getUsers().iterator().next()));
    }

    @Test
    public void anErrorStatusFromTheBridgeIsReported() throws IOException {
        Authorization authorization = access(doorId, "2222");
        // The bridge restarts: the token the program holds is unknown to it (401 Authentication Failed).
        bridge.stop();
        bridge = new MsfBridgeStub(18443);
        try {
            bridge.start();
            Map<String, String> status = provisioningService.checkDsrMsfBridgeStatus();
            assertEquals("ERROR", status.get("status"));
            assertEquals("Please verify the MSF account authentication information", status.get("message"));
            try {
                provisioningService.addAuthorization(authorization, UUID.randomUUID());
                // fail throws an AssertionError, which is not a RuntimeException, so the catch
                // below cannot swallow it if addAuthorization returns normally.
                fail("the bridge refused the schedule");
            } catch (RuntimeException e) {
                // the program's own change is rolled back with it
                assertFalse(queryService.entityExists(Authorization.class, authorization.getId()));
            }
        } finally {
            // This runs even when an assertion fails, so the helper never keeps a token issued by
            // the stub that was stopped above.
            ReflectionTestUtils.setField(msfHelper, "accessToken", null);
        }
    }

    @Test
    public void theTrailWindowLagsByTheDelayAndEntriesKeepTheirTime() throws Exception {
        String source = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // With a poll interval and a delay of 2 minutes the first window runs from 4 to 2 minutes ago (whole minutes).
        for (int secondsAgo : new int[] {300, 180, 50}) {
            // Worked example: at 12:10:30 the entries sit at 12:05:30, 12:07:30 and 12:09:40.
            // MsfBridgeStub.trail reads a window from 12:06 to 12:08 as 12:06:00 up to but not
            // including 12:09:00, because it adds a minute to end-date, so only s180 falls inside.
            bridge.addAuditTrail(source, "s" + secondsAgo, "Denied: No access", new Date(now - secondsAgo * 1000L));
        }
        MsfFetchTrailTask task = new MsfFetchTrailTask("audit-trail", 2, 2, context);
        task.run();
        task.run(); // the next window opens after the last one closed: nothing comes twice
        // This time lies outside both lagging windows read above, so only the explicit fetch below
        // can bring the entry back.
        Date noon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-01 12:30");
        bridge.addAuditTrail(source, "noon", "Denied: No access", noon);
        msfHelper.fetchAuditTrail("2030-01-01T12:00", "2030-01-01T12:59");
        Await.until("the noon entry comes back", () -> credentialsSentFrom(source).contains("noon"));
        assertEquals(Arrays.asList("s180", "noon"), credentialsSentFrom(source));
        // The last event from the source matches the parsed time exactly only because that time
        // has no seconds, since the stub formats audit timestamps to the minute.
        assertEquals(noon, events.stream().filter(e -> source.equals(e.getOrigin().getOriginId())).reduce((a, b) -> b).get()
                .getTimeStamp().toGregorianCalendar().getTime());
    }

    @Test
    public void aTrailLongerThanAPageComesBackWholePastAnUnknownDecision() throws Exception {
        String source = UUID.randomUUID().toString();
        Date halfPastOne = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-01 13:30");
        // All 32 entries share one time, so the stub's descending sort, which is stable, keeps
        // insertion order. With its default page of 30, the first page holds unknown and c0 to
        // c28, and a second page holds c29 and c30.
        bridge.addAuditTrail(source, "unknown", "Granted: Override", halfPastOne);
        for (int i = 0; i < 31; i++) {
            bridge.addAuditTrail(source, "c" + i, "Denied: No access", halfPastOne);
        }
        msfHelper.fetchAuditTrail("2030-01-01T13:00", "2030-01-01T13:59");
        // Exactly 31 are expected: the unknown decision must add no event, while every known entry
        // on both pages must.
        Await.until("all 31 known entries come back", () -> credentialsSentFrom(source).size() == 31);
    }
}
