/*
 * Keeps each access point's queue of outgoing commands as rows, read and changed with HQL on the
 * caller's session. Messages are numbered from a process-wide counter that init raises past the
 * stored maximum. Saves give unnumbered messages the next value, and removal and retry updates
 * address a message by that number. The ota flag splits the purges: the per-door, per-type and
 * some-commands purges keep ota messages, while the remove-access-point, per-command and
 * full-table purges delete them too. Readers turn counts into booleans.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.dao.CommandQueueMessageDAO;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Hibernate implementation of the command queue. Runs inside the caller's transaction (the
 * repository's @Transactional methods). A door's messages are taken ordered by phase, which is
 * stored as its ordinal so the order follows the Phase declaration, then by message index.
 */
public class CommandQueueMessageDAOImpl implements CommandQueueMessageDAO {

    private static final Logger LOGGER = LogManager.getLogger(CommandQueueMessageDAOImpl.class);

    /**
     * Shared by both per-door readers, so a single next message and a batch come out in the same
     * order.
     */
    private static final String NEXT_MESSAGES = "from CommandQueueMessage m where m.accessPointId = :accessPointId"
            + " order by m.phase, m.messageIndex";

    /**
     * The last message index handed out. getMessageIndex reserves the next one; bulk imports then
     * move it on with compareAndSet over the indexes they used.
     */
    public static AtomicLong messageIndex = new AtomicLong();

    private final SessionFactory sessionFactory;

    public CommandQueueMessageDAOImpl(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Moves the message index past the highest one already stored. Meant as the bean's
     * init-method; it opens its own session.
     */
    public void init() {
        // A fresh session that needs no transaction to be bound; this method must close it itself,
        // hence the finally.
        Session session = sessionFactory.openSession();
        try {
            Long highest = (Long) session.createQuery("select max(m.messageIndex) from CommandQueueMessage m").uniqueResult();
            // An empty table yields null and leaves the counter as it is.
            if (highest != null) {
                // accumulateAndGet with max only ever raises the counter, so indexes already
                // handed out before init are not reused. Example: counter 5 and stored maximum 120
                // give 120, and the next index is 121.
                messageIndex.accumulateAndGet(highest, Math::max);
            }
            LOGGER.info("Command queue message index starts after {}", messageIndex.get());
        } finally {
            session.close();
        }
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public CommandQueueMessage getNextQueueMessage(String accessPointId) {
        // Returns null, not an exception, when the door's queue is empty.
        List<CommandQueueMessage> messages = getNextQueueMessage(accessPointId, 1);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int maxResult) {
        // An unknown door gives an empty list.
        return session().createQuery(NEXT_MESSAGES).setParameter("accessPointId", accessPointId).setMaxResults(maxResult).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CommandQueueMessage> getNextQueueMessage(CommandType commandType, String accessPointId, int maxElements) {
        // A null accessPointId widens the query to every door with the same ordering, so messages
        // of different doors interleave by phase, then index.
        Query query = session().createQuery("from CommandQueueMessage m where m.commandType = :commandType"
                + (accessPointId != null ? " and m.accessPointId = :accessPointId" : "") + " order by m.phase, m.messageIndex");
        query.setParameter("commandType", commandType);
        if (accessPointId != null) {
            query.setParameter("accessPointId", accessPointId);
        }
        // Zero or a negative maxElements means no limit.
        if (maxElements > 0) {
            query.setMaxResults(maxElements);
        }
        return query.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getReadyAccessPoints(CommandType commandType, String accessPointId) {
        // Each door with at least one message of the type is listed once; no order is given.
        Query query = session().createQuery("select distinct m.accessPointId from CommandQueueMessage m where m.commandType = :commandType"
                + (accessPointId != null ? " and m.accessPointId = :accessPointId" : ""));
        query.setParameter("commandType", commandType);
        if (accessPointId != null) {
            query.setParameter("accessPointId", accessPointId);
        }
        return query.list();
    }

    @Override
    public boolean hasMessages(String accessPointId, boolean ignoreHousekeeping) {
        // With ignoreHousekeeping true, any message counts; with false, only messages whose
        // houseKeeping flag is false do, so a queue holding only housekeeping work reads as empty.
        Query query = session().createQuery("select count(m) from CommandQueueMessage m where m.accessPointId = :accessPointId"
                + (ignoreHousekeeping ? "" : " and m.houseKeeping = :houseKeeping"));
        query.setParameter("accessPointId", accessPointId);
        if (!ignoreHousekeeping) {
            query.setBoolean("houseKeeping", false);
        }
        return count(query) > 0;
    }

    @Override
    public boolean isAccessPointScheduledForHouseKeeping(String accessPointId) {
        Query query = session().createQuery("select count(m) from CommandQueueMessage m where m.accessPointId = :accessPointId"
                + " and m.houseKeeping = :houseKeeping");
        query.setParameter("accessPointId", accessPointId);
        query.setBoolean("houseKeeping", true);
        return count(query) > 0;
    }

    @Override
    public boolean isAlreadyCommandExists(String accessPointId, List<CommandType> commandTypes, Phase phase, Boolean housekeeping) {
        // An empty type list returns false at once, so no empty in clause is built.
        if (commandTypes == null || commandTypes.isEmpty()) {
            return false;
        }
        // phase and housekeeping are optional filters: null leaves that condition out of the HQL.
        // The bindings below repeat the same null checks and must stay in step with them, or the
        // query fails on a missing or unknown parameter.
        Query query = session().createQuery("select count(m) from CommandQueueMessage m where m.accessPointId = :accessPointId"
                + " and m.commandType in (:commandTypes)"
                + (phase != null ? " and m.phase = :phase" : "")
                + (housekeeping != null ? " and m.houseKeeping = :houseKeeping" : ""));
        query.setParameter("accessPointId", accessPointId);
        query.setParameterList("commandTypes", commandTypes);
        if (phase != null) {
            query.setParameter("phase", phase);
        }
        if (housekeeping != null) {
            query.setBoolean("houseKeeping", housekeeping);
        }
        return count(query) > 0;
    }

    @Override
    public boolean purgeQueueMessages(String accessPointId) {
        // A bulk HQL delete bypasses the session cache, so messages already loaded in this session
        // stay there. Messages flagged ota survive, and true means at least one row went.
        Query query = session().createQuery("delete from CommandQueueMessage where accessPointId = :accessPointId and ota = :ota");
        query.setParameter("accessPointId", accessPointId);
        query.setBoolean("ota", false);
        return query.executeUpdate() > 0;
    }

    @Override
    public boolean purgeQueueMessages(String accessPointId, CommandType commandType) {
        Query query = session().createQuery("delete from CommandQueueMessage where accessPointId = :accessPointId"
                + " and commandType = :commandType and ota = :ota");
        query.setParameter("accessPointId", accessPointId);
        query.setParameter("commandType", commandType);
        query.setBoolean("ota", false);
        return query.executeUpdate() > 0;
    }

    @Override
    public boolean purgeQueueMessages() {
        // Deletes every door's messages, ota ones included.
        return session().createQuery("delete from CommandQueueMessage").executeUpdate() > 0;
    }

    @Override
    public boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId) {
        // Unlike purgeQueueMessages(String), this also deletes ota messages.
        Query query = session().createQuery("delete from CommandQueueMessage where accessPointId = :accessPointId");
        query.setParameter("accessPointId", accessPointId);
        return query.executeUpdate() > 0;
    }

    @Override
    public boolean purgeQueueMessagesForSomeCommands(String accessPointId, List<CommandType> commandTypes, boolean excluded) {
        // Four cases: types given with excluded false deletes those types, and types given with
        // excluded true deletes every other type. No types with excluded true deletes all non-ota
        // messages, and no types with excluded false deletes nothing. A null accessPointId applies
        // the delete to every door.
        boolean noTypes = commandTypes == null || commandTypes.isEmpty();
        if (noTypes && !excluded) {
            return false;
        }
        Query query = session().createQuery("delete from CommandQueueMessage where ota = :ota"
                + (accessPointId != null ? " and accessPointId = :accessPointId" : "")
                + (noTypes ? "" : " and commandType " + (excluded ? "not in" : "in") + " (:commandTypes)"));
        query.setBoolean("ota", false);
        if (accessPointId != null) {
            query.setParameter("accessPointId", accessPointId);
        }
        if (!noTypes) {
            query.setParameterList("commandTypes", commandTypes);
        }
        return query.executeUpdate() > 0;
    }

    @Override
    public boolean purgeQueueMessageForAccesspoint(String accessPointId, CommandType commandType) {
        // Deletes the type for the door whatever its ota flag, unlike purgeQueueMessages(String,
        // CommandType).
        Query query = session().createQuery("delete from CommandQueueMessage where accessPointId = :accessPointId"
                + " and commandType = :commandType");
        query.setParameter("accessPointId", accessPointId);
        query.setParameter("commandType", commandType);
        return query.executeUpdate() > 0;
    }

    @Override
    public void purgeQueueMessagesWithPhase(String accessPointId, Phase phase) {
        Query query = session().createQuery("delete from CommandQueueMessage where accessPointId = :accessPointId and phase = :phase");
        query.setParameter("accessPointId", accessPointId);
        query.setParameter("phase", phase);
        // The row count is discarded, so the caller cannot tell whether anything was deleted.
        query.executeUpdate();
    }

    @Override
    public void saveMessages(List<CommandQueueMessage> commandQueueMessages) {
        Session session = session();
        // Messages that already carry an index keep it, so a caller can set indexes itself, for
        // example ones reserved by getMessageIndex.
        for (CommandQueueMessage message : orEmpty(commandQueueMessages)) {
            assignMessageIndex(message);
            session.save(message);
        }
    }

    @Override
    public void saveorUpdateMessages(List<CommandQueueMessage> commandQueueMessages) {
        Session session = session();
        for (CommandQueueMessage message : orEmpty(commandQueueMessages)) {
            // Same numbering rule as saveMessages; Hibernate then inserts or updates each instance
            // as it judges it new or stored.
            assignMessageIndex(message);
            session.saveOrUpdate(message);
        }
    }

    @Override
    public void removeMessage(Long index) {
        // Addresses one message by messageIndex across all doors; an index with no row deletes
        // nothing and raises no error.
        Query query = session().createQuery("delete from CommandQueueMessage where messageIndex = :messageIndex");
        query.setParameter("messageIndex", index);
        query.executeUpdate();
    }

    @Override
    public void updateRetryCount(Long index) {
        // The increment runs in the database as one statement, so the message is not read first; a
        // copy already loaded in the session keeps the old count.
        Query query = session().createQuery("update CommandQueueMessage set retryCount = retryCount + 1"
                + " where messageIndex = :messageIndex");
        query.setParameter("messageIndex", index);
        query.executeUpdate();
    }

    @Override
    public void changePhase(String accessPointId, CommandType commandType, Phase phase) {
        // Moves every message of the type at the door to the new phase, which changes where they
        // sort in the queue order.
        Query query = session().createQuery("update CommandQueueMessage set phase = :phase"
                + " where accessPointId = :accessPointId and commandType = :commandType");
        query.setParameter("phase", phase);
        query.setParameter("accessPointId", accessPointId);
        query.setParameter("commandType", commandType);
        query.executeUpdate();
    }

    @Override
    public long getMessageIndex() {
        // Reserves a number without saving anything. It draws on the same counter as
        // assignMessageIndex, so the two never hand out the same value within this process.
        return messageIndex.incrementAndGet();
    }

    private static void assignMessageIndex(CommandQueueMessage message) {
        if (message.getMessageIndex() == null) {
            // incrementAndGet is atomic, so concurrent saves each get a distinct index.
            message.setMessageIndex(messageIndex.incrementAndGet());
        }
    }

    private static List<CommandQueueMessage> orEmpty(List<CommandQueueMessage> messages) {
        // A null list is treated as empty, so both save methods accept null and do nothing.
        return messages == null ? Collections.<CommandQueueMessage>emptyList() : messages;
    }

    private static long count(Query query) {
        Number count = (Number) query.uniqueResult();
        // A missing count row is read as zero.
        return count == null ? 0 : count.longValue();
    }
}
