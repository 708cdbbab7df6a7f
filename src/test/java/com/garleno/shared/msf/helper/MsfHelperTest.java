/*
 * The first test writes an authorization and finds each resource in the MsfBridgeStub under its
 * DSR id. It then presents the PIN, changes it through modifyUser, and has the trail poller relay
 * a seeded audit entry as a callback event. The second test covers the OTP answer, the bridge
 * status, and saving new bridge credentials into msf.properties under DSR_HOME. It restores the
 * file and the stub's credential rule in a finally block, and encrypt builds the password form
 * that the save call takes.
 */
package com.garleno.shared.msf.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.model.internal.CredentialValue;
import com.assaabloy.shared.dsr.model.internal.User;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * The MSF bridge client through the program's context: provisioning, OTP configuration, bridge
 * status and credentials reach the MSF bridge stand-in, and its audit trail comes back as callback
 * events.
 */
public class MsfHelperTest extends MsfBridgeFixture {

    @Test
    public void provisioningReachesTheBridgeAndItsAuditTrailComesBackAsEvents() {
        // doorId must already be filed in the stub's access areas, described as Lobby, before
        // anything else runs.
        assertEquals("Lobby", ((Map<?, ?>) bridge.stored("access-area").get(doorId).get("doorAttributes")).get("DESCRIPTION"));
        Authorization authorization = access(doorId, "4711");
        provisioningService.addAuthorization(authorization, UUID.randomUUID());
        String userId = authorization.getUsers().iterator().next();
        assertTrue(bridge.stored("schedule").containsKey(authorization.getSchedule().getId()));
        assertTrue(bridge.stored("access-profile").containsKey(authorization.getId()));
        assertTrue(bridge.stored("visitor").containsKey(userId) && bridge.stored("credential").containsKey(userId));

        // The stub grants this decision only through hasAccess. That needs 4711 in the user's
        // credential body, the authorization id added by the visitor body, and doorId in the doors
        // of the access profile filed under that id. This line therefore checks that the three
        // writes agree on their ids.
        assertEquals("Granted: Default unlock time", bridge.useCredential(doorId, "4711"));
        provisioningService.modifyUser(new User(userId, Collections.singletonList(new Credential(1, CredentialFormat.PIN_CODE,
                new CredentialValue(4712L, null), null)), null, 0), UUID.randomUUID());
        assertTrue(bridge.stored("visitor").get(userId).get("user").toString().contains("4712"));
        // The poller reads the window that closed msf.trail.delay.minutes (2) ago: the use is moved into it.
        bridge.addAuditTrail(doorId, "4711", "Granted: Default unlock time", new Date(System.currentTimeMillis() - 180000L));
        provisioningService.regulateMSFAuditTrails(true);
        Await.until("the audit trail comes back as an event", () -> !credentialsSentFrom(doorId).isEmpty());
        provisioningService.regulateMSFAuditTrails(false);
        // useCredential above also logged a 4711 entry stamped now, which lies inside no lagging
        // window. The list therefore holds only the entry moved back three minutes.
        assertEquals(Collections.singletonList("4711"), credentialsSentFrom(doorId));
        // String.valueOf lets this check hold for whatever type getCode returns, as long as its
        // string form is ACCESS_GRANTED.
        assertEquals("ACCESS_GRANTED", String.valueOf(events.stream().filter(e -> doorId.equals(e.getOrigin().getOriginId()))
                .findFirst().get().getCode()));
    }

    @Test
    public void otpConfigurationBridgeStatusAndCredentials() throws Exception {
        Map<String, Object> otp = new HashMap<>(Collections.singletonMap("accessAreaId", doorId));
        Map<String, Object> answer = provisioningService.processOTPConfiguration(otp, HttpMethod.POST);
        // Both flags are what the stub answers to any call other than DELETE, on enable-otp and on
        // otp-revalidation.
        assertEquals(Boolean.TRUE, answer.get("otpEnabled"));
        assertEquals(Boolean.TRUE, answer.get("otpRevalidation"));
        assertEquals("SUCCESS", provisioningService.checkDsrMsfBridgeStatus().get("status"));

        Map<String, String> credentials = provisioningService.getAccentraCredentials();
        assertEquals("dsr", credentials.get("username"));
        // The file is read as bytes first so that the finally block can write back exactly what
        // was there.
        Path file = Paths.get(System.getenv("DSR_HOME"), "msf.properties");
        byte[] original = Files.readAllBytes(file);
        // From here on the stub authenticates only this pair, and any other pair, the old one
        // included, gets 401.
        bridge.setCredentials("operator", "n3w-secret");
        try {
            Map<String, String> given = new HashMap<>();
            given.put("username", "operator");
            // The password is sent encrypted under the pass phrase from the answer above, yet the
            // file must end up holding it in plain text.
            given.put("password", encrypt(credentials.get("passPhrase"), "n3w-secret"));
            provisioningService.saveAccentraCredentials(given);
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("msf.bridge.username=operator\n") && text.contains("msf.bridge.password=n3w-secret\n")
                    && text.contains("msf.bridge.url=http://localhost:18443\n"));
            assertEquals("operator", provisioningService.getAccentraCredentials().get("username"));
        } finally {
            Files.write(file, original);
            // With username null, the stub's authenticate again accepts any non-empty pair.
            bridge.setCredentials(null, null);
        }
    }

    /** What a client sends: Base64 of "iv::salt::cipher text", AES under the pass phrase the program hands out. */
    private static String encrypt(String passPhrase, String password) throws Exception {
        // For CBC the IV must be 16 bytes, the AES block size.
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        // PBKDF2 with HMAC-SHA1, 1000 rounds and 128 bits gives a 16-byte AES-128 key. The salt
        // travels in the message because the same salt, rounds and length are needed to derive
        // that key again.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(passPhrase.toCharArray(), salt, 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding fills the input up to whole blocks, so the 10 bytes of n3w-secret become
        // 16 bytes of cipher text, which is 24 Base64 characters.
        String cipherText = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        // Each 16-byte array becomes 32 upper-case hex characters. The decoded message therefore
        // reads 32 hex, ::, 32 hex, ::, then the cipher text, and the whole is Base64-encoded once
        // more.
        return Base64.getEncoder().encodeToString((DatatypeConverter.printHexBinary(iv) + "::"
                + DatatypeConverter.printHexBinary(salt) + "::" + cipherText).getBytes(StandardCharsets.UTF_8));
    }
}
