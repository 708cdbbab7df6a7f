/*
 * Checks that battery alerts and direct calls to MailNotification reach an in-process GreenMail
 * server that listens for both SMTP and SMTPS. The class setup starts both servers once and adds a
 * mail user. Before each test, the code waits until the simulated battery lock has a door id and
 * is confirmed, then empties every mailbox. The first test lowers the lock's reported battery
 * level, asks for housekeeping and waits for the mail that names 4.8 V. The second test builds
 * EmailInfo objects with mail(..) and counts the copies that arrive for ops@localhost.
 */
package com.assaabloy.shared.dsr.chaosrouter.emailconfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.scheduler.HouseKeeper;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The battery mail reaches GreenMail, the SMTP server the config table names (localhost:3025, "TLS").
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dsr-context.xml")
public class MailNotificationTest {

    /**
     * Serial number under which SimulatedDoorModule holds the battery lock; every step looks the
     * lock up by it again, because the door id is filled in only once the lock is registered.
     */
    private static final String BATTERY = "AB00012340BG3301";
    private static GreenMail greenMail;

    @Autowired
    private SimulatedDoorModule simulatedDoorModule;
    @Autowired
    private DoorEventInterface doorEventInterface;
    @Autowired
    private HouseKeeper houseKeeper;

    @BeforeClass
    public static void startSmtpServers() throws Exception {
        // GreenMail's SMTPS certificate is its own: trusted here as a client that knows it would.
        SSLContext trusting = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom make init use the defaults; setDefault
        // replaces the JVM-wide default context, so every later SSL socket in this run uses it,
        // not only the sockets opened by this class.
        trusting.init(null, new TrustManager[] {new DummyTrustManager()}, null);
        SSLContext.setDefault(trusting);
        // One server per setup: the second test sends to both ServerSetupTest.SMTP.getPort() and
        // ServerSetupTest.SMTPS.getPort().
        greenMail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS});
        greenMail.start();
        // Login and password "secret" match the Base64-encoded password in mail(..), so the
        // authenticated SSL send can log in.
        greenMail.setUser("dsr@localhost", "dsr@localhost", "secret");
    }

    @AfterClass
    public static void stopSmtpServers() {
        greenMail.stop();
    }

    @Before
    public void waitForTheBatteryLock() throws Exception {
        // The && stops at a null door id, so isAccessPointConfirmed is never asked about a lock
        // that is not registered yet.
        Await.until("the battery lock is confirmed", () -> simulatedDoorModule.getLock(BATTERY).getDoorId() != null
                && doorEventInterface.isAccessPointConfirmed(simulatedDoorModule.getLock(BATTERY).getDoorId()));
        // Purged only after the wait, because housekeeping mails sent while the lock was coming up
        // would otherwise be counted as this test's mail.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    public void housekeepingOnADrainedBatteryLockSendsTheUrgentMail() throws Exception {
        String doorId = simulatedDoorModule.getLock(BATTERY).getDoorId();
        // The lock reports a falling battery: 22 samples from 9.0 V down to 4.8 V (a forecast needs 20).
        for (int i = 0; i <= 21; i++) {
            // Integer steps divided by 10.0 give one-decimal strings: i = 0 gives 90/10.0 = "9.0",
            // and i = 21 gives (90 − 42)/10.0 = "4.8". Each level is set before the connect, so
            // every connection carries the next sample.
            simulatedDoorModule.setAttribute(BATTERY, AccessPointAttribute.BATTERY_LEVEL, String.valueOf((90 - 2 * i) / 10.0));
            simulatedDoorModule.connect(BATTERY);
        }
        // Housekeeping is enqueued only after the lock has dropped its connection; the connect
        // that follows gives it a session to run in.
        Await.until("the lock sleeps", () -> !simulatedDoorModule.getLock(BATTERY).isConnected());
        houseKeeper.enqueHouseKeepingForAccessPoint(doorId);
        simulatedDoorModule.connect(BATTERY);

        // (housekeeping during the samples may already mail an earlier level)
        Await.until("the mail for 4.8 V arrives", () -> Arrays.stream(greenMail.getReceivedMessages())
                .anyMatch(m -> html(m).contains("<font color=red>4.8</font>")), 60000L);
        // Earlier mails for higher levels may also be present, so the filter selects the one that
        // shows 4.8 in red.
        MimeMessage mail = Arrays.stream(greenMail.getReceivedMessages())
                .filter(m -> html(m).contains("<font color=red>4.8</font>")).findFirst().get();
        assertEquals("ASSA ABLOY-Battery Replacement Alert!!", mail.getSubject());
        assertArrayEquals(new InternetAddress[] {new InternetAddress("admin@localhost")}, mail.getAllRecipients());
        // GreenMail keeps the header as sent; "1" is the highest X-Priority value.
        assertEquals("1", mail.getHeader("X-Priority")[0]);
        String html = html(mail);
        assertTrue(html, html.contains(BATTERY) && html.contains("SxPx_Batteries") && html.contains("BATTERIES"));
        // A red "null" would mean a template field was filled from a missing value.
        assertTrue(html, !html.contains("<font color=red>null</font>"));
    }

    @Test
    public void tlsSettingStartsPlainAndOtherSettingsOpenAnSslSocket() throws Exception {
        Door door = doorEventInterface.findDoorById(simulatedDoorModule.getLock(BATTERY).getDoorId());
        MailNotification mailNotification = new MailNotification();
        // The "TLS" setting with auth off goes to the plain SMTP port, and the "SSL" setting with
        // auth on goes to the SMTPS port. Each send stores one copy per recipient, so two sends ×
        // two recipients = 4 messages.
        mailNotification.mailNotifications(mail(door, "TLS", ServerSetupTest.SMTP.getPort(), "false"));
        mailNotification.mailNotifications(mail(door, "SSL", ServerSetupTest.SMTPS.getPort(), "true"));
        // one copy per recipient: the semicolon-separated list names two
        Await.until("both mails arrive", () -> copiesToOps() == 4, 5000L);
        // An SSL socket on the plain SMTP port gets no mail through, and no error reaches the caller.
        mailNotification.mailNotifications(mail(door, "SSL", ServerSetupTest.SMTP.getPort(), "false"));
        // A mail that never arrives gives no event to wait for, so a fixed pause gives it time
        // before the count is checked again at 4.
        Thread.sleep(1000L);
        assertEquals(4, copiesToOps());
    }

    /**
     * Assumes the message is multipart and that body part 0 holds the HTML text.
     */
    private static String html(MimeMessage mail) {
        try {
            return ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent().toString();
        } catch (IOException | MessagingException e) {
            // Checked exceptions are wrapped in an unchecked one so html(..) can be used inside
            // stream lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the mails sent here (housekeeping mails of the battery lock go to admin@localhost only). */
    private static long copiesToOps() {
        // Every copy has the same To header, which lists both recipients, so the audit copies also
        // count as ops copies; that is how 2 sends give 4.
        return Arrays.stream(greenMail.getReceivedMessages()).filter(m -> {
            try {
                return m.getHeader("To")[0].contains("ops@localhost");
            } catch (MessagingException e) {
                throw new IllegalStateException(e);
            }
        }).count();
    }

    /**
     * Builds an EmailInfo that sends from and logs in as the GreenMail user, to two
     * semicolon-separated recipients, at the given port and connection setting, for the given
     * door.
     */
    private static EmailInfo mail(Door door, String connection, int port, String auth) {
        EmailInfo info = new EmailInfo();
        info.setEmailFrom("dsr@localhost");
        info.setEmailTo("ops@localhost;audit@localhost");
        // The password is stored Base64-encoded; the plain value is the one registered with
        // greenMail.setUser.
        info.setPassword(Base64.getEncoder().encodeToString("secret".getBytes()));
        info.setHost("localhost");
        info.setPort(String.valueOf(port));
        info.setConnection(connection);
        info.setAuth(auth);
        // A fixed voltage for the mail body; the assertions here do not check it.
        info.setBatteryVolatge(6.5);
        info.setDoor(door);
        return info;
    }
}
