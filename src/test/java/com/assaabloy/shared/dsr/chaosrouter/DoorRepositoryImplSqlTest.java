/*
 * Runs DoorRepository's native SQL against a test database. Each test runs in a transaction that
 * the Spring runner rolls back afterwards, so rows from one test never reach the next. Setup
 * stores two battery doors: d1 confirmed and d2 not, both marked worker-created, each with two
 * attributes. The tests then count rows with SQL through the same Hibernate session.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.modules.DoorRepository;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * DoorRepositoryImpl's native SQL against the schema the mappings make.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dao-test-context.xml")
@Transactional
public class DoorRepositoryImplSqlTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DoorRepository doorRepository;

    @Autowired
    private LogEntryDAO logEntryDAO;

    @Before
    public void storeDoors() {
        Session session = sessionFactory.getCurrentSession();
        // The battery door type must already exist in the test database under this id.
        DoorType battery = (DoorType) session.get(DoorType.class, "5D4C2A10-7B3E-4F21-SXPX-BATTERIES");
        for (String id : new String[] {"d1", "d2"}) {
            Door door = Door.createDoor(id, battery);
            door.setConfirmed("d1".equals(id));
            door.setWorkerCreated(true);
            door.setAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE, "2030-01-01 00:00:00");
            door.setAttribute(AccessPointAttribute.FIRMWARE_VERSION, "3.1");
            session.save(door);
        }
        // Flushing writes the doors through Hibernate so the native SQL under test can see them
        // within the same transaction.
        session.flush();
    }

    @Test
    public void historyRowsAreWrittenAndReadBack() {
        doorRepository.addOrUpdateBatteryHistory("d1", "7.2");
        doorRepository.addOrUpdateRSSIHistory("d1", "-40");

        // The reading is checked through LogEntryDAO rather than SQL, so the column written must
        // be the one it reads.
        List<BatteryDto> readings = logEntryDAO.getBatteryLogs("d1", 10, "asc", null);
        assertEquals(1, readings.size());
        assertEquals("7.2", readings.get(0).getVoltage());
        assertEquals(1, count("select count(*) from assaabloy_core_accesspoint_rssi where dsr_lock_id = 'd1' and dsr_rssi = '-40'"));
    }

    @Test
    public void doorRowsAreCountedResetAndTrimmed() {
        // Only d1 is confirmed, so the count is 1.
        assertEquals(1, doorRepository.countConfirmDoors());

        doorRepository.detachAllWorkerInDB();
        assertEquals(0, count("select count(*) from assaabloy_core_accesspoint where dsr_workercreated = true"));

        doorRepository.removeAttribute("d1");
        // Two doors with two attributes each make 4 rows, and 3 remain. The next query shows that
        // the removed row is d1's EXPECTED_BATTERY_DRAIN_DATE, so d1's FIRMWARE_VERSION stays.
        assertEquals(3, count("select count(*) from assaabloy_core_accesspoint_doorattributes"));
        assertEquals(0, count("select count(*) from assaabloy_core_accesspoint_doorattributes"
                + " where dsr_id = 'd1' and dsr_name = 'EXPECTED_BATTERY_DRAIN_DATE'"));
    }

    private int count(String sql) {
        // The count arrives as a Number whose concrete type depends on the database, so it is
        // converted through Number.
        return ((Number) sessionFactory.getCurrentSession().createSQLQuery(sql).uniqueResult()).intValue();
    }
}
