/*
 * Stores a door through Hibernate with two attributes and one config item, then reads it back from
 * the database. It then replaces the config item and checks that exactly one row remains in the
 * config item table. The test runs in one transaction that Spring rolls back at the end, so the
 * door and its rows never outlast it. Each flush followed by clear forces the next get to read
 * from the database rather than from the session.
 */
package com.assaabloy.shared.dsr.hibernate;

import static org.junit.Assert.assertEquals;

import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.ConfigItemDefinition;

import java.util.Collections;
import java.util.Iterator;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * A door with its attribute map and config items, stored and read back; the items are replaced
 * in place as DoorRepositoryImpl does (remove, flush, add).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:db-test-context.xml")
@Transactional
public class DoorMappingTest {

    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void doorKeepsAttributesAndReplacedConfigItems() {
        Session session = sessionFactory.getCurrentSession();
        // The definition with code 114 is read from the database, so the test relies on it being
        // present there; uniqueResult returns it as the single match.
        ConfigItemDefinition schedulerType = (ConfigItemDefinition) session
                .createQuery("from ConfigItemDefinition c where c.code = 114").uniqueResult();
        Door door = Door.createDoor("door-1", (DoorType) session.get(DoorType.class, "5D4C2A10-7B3E-4F21-SXPX-BATTERIES"));
        door.setAttribute(AccessPointAttribute.FIRMWARE_VERSION, "3.1");
        door.setAttribute(AccessPointAttribute.EXPECTED_BATTERY_DRAIN_DATE, "2030-01-01 00:00:00");
        door.updateConfigItems(Collections.singleton(new AccessPointConfigItem("door-1", schedulerType, "0")));
        session.save(door);
        // flush writes the inserts and clear empties the session, so the get below builds a new
        // Door from the stored rows.
        session.flush();
        session.clear();

        Door stored = (Door) session.get(Door.class, "door-1");
        assertEquals("3.1", stored.getAttribute(AccessPointAttribute.FIRMWARE_VERSION));
        assertEquals(2, stored.getDoorAttributes().size());
        Iterator<AccessPointConfigItem> items = stored.getDoorConfigItems().iterator();
        assertEquals("0", items.next().getValue());
        // The removal is flushed before the new item is added because Hibernate runs inserts
        // before deletes within one flush, which would put the new row in next to the old one.
        items.remove();
        session.flush();
        stored.updateConfigItems(Collections.singleton(new AccessPointConfigItem("door-1", schedulerType, "1")));
        session.flush();
        session.clear();

        Door reread = (Door) session.get(Door.class, "door-1");
        assertEquals(1, reread.getDoorConfigItems().size());
        AccessPointConfigItem item = reread.getDoorConfigItems().iterator().next();
        assertEquals("1", item.getValue());
        assertEquals(Integer.valueOf(114), item.getConfigItem().getCode());
        // Counting rows in the table directly checks that the removed item's row was deleted, not
        // just dropped from the in-memory set.
        assertEquals(1, ((Number) session.createSQLQuery(
                "select count(*) from assaabloy_core_accesspoint_configitem where dsr_accesspoint_id = :id")
                .setParameter("id", "door-1").uniqueResult()).intValue());
    }
}
