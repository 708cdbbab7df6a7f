/*
 * Test helper built on three beans from the Spring context: the simulated door module, the command
 * queue repository, and a JdbcTemplate over the data source. idle is the building block. queuedBy
 * first waits for an idle lock, then takes it offline so nothing is delivered while the call runs.
 * It compares the queue by message index before and after the call.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspoint;

import com.assaabloy.shared.dsr.Await;
import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.CommandQueueMessageRepository;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedDoorModule;
import com.assaabloy.shared.dsr.stubs.simulated.SimulatedLock;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Test helper around the simulated locks: waits for a lock to be idle, shows what a service call
 * queues for it, and reads the status columns of its access point row.
 */
public class LockQueue {

    private final SimulatedDoorModule module;
    private final CommandQueueMessageRepository queue;
    private final JdbcTemplate jdbc;

    /**
     * Beans are looked up by type, so the context must hold exactly one of each.
     */
    public LockQueue(ApplicationContext context) {
        this.module = context.getBean(SimulatedDoorModule.class);
        this.queue = context.getBean(CommandQueueMessageRepository.class);
        this.jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    /** Waits until the lock is connected with nothing queued; returns its access point id. */
    public String idle(String serial) {
        SimulatedLock lock = module.getLock(serial);
        // Connection and an empty queue are checked in the same poll. A lock that connects but
        // still has commands waiting is not treated as idle.
        Await.until(serial + " connected with an empty queue", () -> lock.isConnected() && !queue.hasMessages(lock.getDoorId(), true));
        return lock.getDoorId();
    }

    /**
     * Runs the call while the idle lock is offline and returns the commands it queued, in the order
     * they will run (leaving out what the router queued for the lock's next connection); the lock
     * then connects again and is sent them.
     */
    public List<CommandType> queuedBy(String serial, Runnable call) {
        String id = idle(serial);
        // The lock goes offline before the first read, so it cannot fetch new commands before they
        // are read back.
        module.setOffline(serial, true);
        try {
            // Indexes already queued right after going offline are left out of the result, so only
            // messages added by the call are returned. Each read takes at most 100 messages.
            Set<Long> before = queue.getNextQueueMessage(id, 100).stream().map(CommandQueueMessage::getMessageIndex).collect(Collectors.toSet());
            call.run();
            // The order from getNextQueueMessage is kept, and the tests assert that order.
            return queue.getNextQueueMessage(id, 100).stream().filter(message -> !before.contains(message.getMessageIndex()))
                    .map(CommandQueueMessage::getCommandType).collect(Collectors.toList());
        } finally {
            // Runs even if the call throws, so the lock always comes back online and receives what
            // was queued.
            module.setOffline(serial, false);
        }
    }

    /** A column of the access point's row (the upgrade statuses have no getter on Door). */
    public String column(String accessPointId, String column) {
        // column goes into the SQL text as given, while the id is bound as a parameter.
        // queryForObject throws unless exactly one row matches, and a NULL column comes back as
        // null.
        return jdbc.queryForObject("select " + column + " from assaabloy_core_accesspoint where dsr_id = ?", String.class, accessPointId);
    }

    /** The stored status of the access point's radio certificate update under this alias. */
    public String certificateStatus(String accessPointId, String alias) {
        // Expects exactly one row per access point and alias. queryForObject throws when no row
        // has been stored yet.
        return jdbc.queryForObject("select dsr_certificateupdatestatus from assaabloy_core_radiocertificateupdate"
                + " where dsr_accesspoint_id = ? and dsr_radiocertificatealias = ?", String.class, accessPointId, alias);
    }
}
