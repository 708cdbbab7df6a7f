/*
 * Keeps one listener per CommandProcessor on a single destination, with each processor keyed by
 * its unique ID. attachWorker gives each processor its own connection, transacted session and
 * consumer. The listener comes from the JmsDelegatorFactory, along with an optional selector for
 * that ID. Detaching closes the consumer, then the session, then the connection, and only then
 * drops the processor's entries. The four maps therefore gain and lose keys together.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.JmsDelegatorFactory;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerRepository;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmsSingleDestinationListenerStrategy<T> implements WorkerRepository<T> {
    private static final Logger LOGGER = LogManager.getLogger(JmsSingleDestinationListenerStrategy.class);

    private ConnectionFactory connectionFactory;
    private Destination destination;
    /**
     * All four maps are keyed by CommandProcessor unique ID and are written together while holding
     * the lock on this object.
     */
    private Map<String, Connection> connectionMap;
    private Map<String, Session> sessionMap;
    private Map<String, CommandProcessor> listenerMap;
    private Map<String, MessageConsumer> consumerMap;
    private JmsDelegatorFactory<T> jmsDelegatorFactory;


    public JmsSingleDestinationListenerStrategy(Destination destination, ConnectionFactory connectionFactory, JmsDelegatorFactory<T> jmsDelegatorFactory) {
        this.destination = destination;
        this.connectionFactory = connectionFactory;
        this.jmsDelegatorFactory = jmsDelegatorFactory;

        connectionMap = new ConcurrentHashMap<>();
        sessionMap = new ConcurrentHashMap<>();
        listenerMap = new ConcurrentHashMap<>();
        consumerMap = new ConcurrentHashMap<>();

    }

    @Override
    public void attachWorker(CommandProcessor<T> commandProcessor) {

        // A processor whose unique ID is already attached is ignored, so attaching it twice opens
        // nothing new.
        if (listenerMap.get(commandProcessor.getUniqueId()) == null) {
            // May be null, meaning no selector, as EventJmsDelegatorFactoryImpl returns.
            String newMessageSelector = jmsDelegatorFactory.getMessageSelector(commandProcessor.getUniqueId());

            try {
                Connection connection = connectionFactory.createConnection();
                // The listener commits or rolls back each message on this transacted session. The
                // acknowledge mode argument is ignored for transacted sessions.
                Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
                MessageListener messageListener = jmsDelegatorFactory.createMessageListener(commandProcessor, session);
                // The listener is set before connection.start, so no message is delivered before a
                // handler is in place.
                MessageConsumer messageConsumer = session.createConsumer(destination, newMessageSelector);
                messageConsumer.setMessageListener(messageListener);
                connection.start();

                // Recorded only after every step succeeded; a JMSException above leaves the maps
                // unchanged.
                saveListenerInMemory(commandProcessor, connection, session, messageConsumer);

            } catch (JMSException e) {
                throw new DsrQueueRuntimeException(e);
            }
        }

    }

    private void saveListenerInMemory(CommandProcessor<T> commandProcessor, Connection connection, Session session, MessageConsumer messageConsumer) {
        synchronized(this) {
            connectionMap.put(commandProcessor.getUniqueId(), connection);
            sessionMap.put(commandProcessor.getUniqueId(), session);
            listenerMap.put(commandProcessor.getUniqueId(), commandProcessor);
            consumerMap.put(commandProcessor.getUniqueId(),messageConsumer);
        }
    }

    @Override
    public void detachWorker(String uniqueId) {
        // An unknown ID throws, while a repeated attach is silently ignored.
        CommandProcessor commandProcessor = listenerMap.get(uniqueId);

        if (commandProcessor != null) {
            removeUniqueId(uniqueId, commandProcessor);

        } else {
            throw new DsrQueueRuntimeException("Unique Id not found in listener map");
        }
    }

    private void purgeListenerFromStorage(String uniqueId) {
        synchronized(this) {
            connectionMap.remove(uniqueId);
            sessionMap.remove(uniqueId);
            listenerMap.remove(uniqueId);
            consumerMap.remove(uniqueId);
        }
    }

    @Override
    public boolean hasWorker(String uniqueId) {
        // Checks the session map, which holds the same keys as the listener map.
        return sessionMap.get(uniqueId) != null;
    }

    @Override
    public void detachAllWorker() {
        LOGGER.debug("detaching all workers");
        // ConcurrentHashMap allows entries to be removed while it is iterated, so each worker is
        // closed and dropped in turn. A close failure throws and stops the remaining detaches.
        listenerMap.forEach(this::removeUniqueId);
    }

    private void removeUniqueId(String uniqueId, CommandProcessor commandProcessor) {
        // The processor is told to stop sending before its JMS resources close.
        commandProcessor.setOkToSend(false);

        try {
            // Entries are removed only after all three closes succeed, so a failure leaves the ID
            // registered and hasWorker still true.
            MessageConsumer consumer = consumerMap.get(uniqueId);
            consumer.close();
            Session session = sessionMap.get(uniqueId);
            session.close();
            Connection connection = connectionMap.get(uniqueId);
            connection.close();
            purgeListenerFromStorage(uniqueId);

        } catch (JMSException e) {
            LOGGER.error("Failed to remove CommandProcessor :{}", e);
            // The JMSException is logged but not attached as the cause of the thrown exception.
            throw new DsrQueueRuntimeException("Failed to remove CommandProcessor for unique Id: " + commandProcessor.getUniqueId());
        }
    }
}
