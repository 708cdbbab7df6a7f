/*
 * Starts the application context by hand rather than through the Spring runner, so it can also
 * check the state after close. While the context is open, it checks a property, the door module
 * info and the credential types, and waits until every lock that is not battery-powered is online.
 * After close, it checks that no simulated lock is connected and that no database row is left
 * connected or worker-created.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;
import com.assaabloy.shared.dsr.util.DsrProperties;

public class DsrContextTest {

    /** The context starts the door modules, the locks connect, and closing it disconnects them. */
    @Test
    public void contextStartsAndCloses() throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(DsrMain.CONTEXT);
        // Declared outside the try block so the locks can still be read after the context is
        // closed.
        SimulatedDoorModule module;
        try {
            assertTrue(context.isActive());
            assertTrue(context.getBean(DsrProperties.class).getInteger("dsr.max.active.accesspoint.session") > 0);
            DoorEventInterface doorEventInterface = context.getBean("doorEventInterface", DoorEventInterface.class);
            assertEquals("Simulated locks", doorEventInterface.getDoorModuleInfo().get(0).getName());
            assertFalse(doorEventInterface.getSupportedCredentialTypes("SxPx_Batteries").isEmpty());
            module = context.getBean(SimulatedDoorModule.class);
            // Battery-powered locks are left out of the wait; every other lock must have a door id
            // and be online.
            Await.until("the powered locks are online", () -> module.getLocks().stream().filter(lock -> !lock.isBatteryPowered())
                    .allMatch(lock -> lock.getDoorId() != null && doorEventInterface.isAccessPointOnline(lock.getDoorId())));
        } finally {
            // Closes the context in finally so a failed check still stops the locks and their
            // threads.
            context.close();
        }
        assertTrue(module.getLocks().stream().noneMatch(SimulatedLock::isConnected));
        // Opens a separate JDBC connection from the dsr.db.url system property, because the
        // context that owned the data source is already closed.
        try (Connection connection = DriverManager.getConnection(System.getProperty("dsr.db.url"), "sa", "");
                ResultSet connected = connection.createStatement().executeQuery("select dsr_serialnumber, dsr_connected, dsr_workercreated"
                        + " from assaabloy_core_accesspoint where dsr_connected = true or dsr_workercreated = true")) {
            // Any returned row fails the test, which reports the first row's serial and flags.
            if (connected.next()) {
                fail(connected.getString(1) + " after the stop: connected " + connected.getBoolean(2) + ", worker " + connected.getBoolean(3));
            }
        }
    }
}
