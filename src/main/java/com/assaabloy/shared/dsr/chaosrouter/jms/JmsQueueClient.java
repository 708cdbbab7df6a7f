/*
 * Sends objects to one JMS destination and removes them from it, opening a fresh connection and
 * transacted session for each call and closing both on every path. A send converts each object
 * with the message converter and commits once after the whole list, so a failure rolls the batch
 * back. Removal takes one message per call through a consumer, optionally filtered by a selector
 * built from a subject id, and the purge methods repeat that until the converted result is null.
 * Failures surface as DsrQueueRuntimeException, except the protected batch send, which returns
 * false.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandMessageConverter;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueClient;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;
import com.assaabloy.stg.commons.collections.Closure;

import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.support.converter.MessageConverter;

public class JmsQueueClient<T> implements QueueClient<T> {
    private static final Logger LOGGER = LogManager.getLogger(JmsQueueClient.class);
    // A new consumer gets its messages from the broker a moment after it starts, so a receive
    // that does not wait finds none.
    private static final long RECEIVE_TIMEOUT_MILLIS = 1000;

    /**
     * These three are set once by the constructor and read by every send and receive, so all calls
     * share one factory, converter and destination.
     */
    protected ConnectionFactory connectionFactory;
    protected MessageConverter messageConverter;
    protected Destination destination;

    /**
     * Passed by the public list send so that each sent object triggers no further action.
     */
    private static final Closure NOP_CLOSURE = obj -> {
    };


    public JmsQueueClient(ConnectionFactory connectionFactory, MessageConverter messageConverter, Destination destination) {
        this.connectionFactory = connectionFactory;
        this.messageConverter = messageConverter;
        this.destination = destination;
    }

    @Override
    public void sendMessage(T command, Phase phaseFilter) {
        // The single command is wrapped in a one-element list so it goes through the same
        // transactional batch path as a list.
        List<T> commandList = new LinkedList<>();
        commandList.add(command);
        sendMessage(commandList, Phase.PROVISIONING);
    }

    @Override
    public void sendMessage(List<T> commands, Phase phaseFilter) {
        // The batch send reports failure only as false; this turns that into an exception for
        // callers.
        if (!sendMessage(commands, NOP_CLOSURE)) {
            throw new DsrQueueRuntimeException("Internal error. Can't send JMS message");
        }
    }

    @Override
    public T purgeOneMessage(String subjectId) {

        Connection connection = null;
        Session session = null;
        try {
            connection = connectionFactory.createConnection();
            // Because the session is transacted, a received message leaves the queue only when
            // commit runs; JMS ignores the acknowledge mode for transacted sessions.
            session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);


            // A door id takes only that door's messages; null takes any.
            MessageConsumer consumer = session.createConsumer(destination,
                    subjectId == null ? null : AccessPointCommandMessageConverter.getMessageSelectorForId(subjectId));
            // Without starting the connection the consumer delivers nothing and every receive
            // would time out.
            connection.start();

            // JMS returns null here when nothing arrives within the timeout.
            Message message = consumer.receive(RECEIVE_TIMEOUT_MILLIS);

            session.commit();
            session.close();
            connection.close();

            // Conversion uses only the message already received, so it runs after the session and
            // connection are closed.
            return (T) messageConverter.fromMessage(message);

        } catch (Exception e) {
            // Rollback puts any received message back on the queue; cleanup errors are only logged
            // so the original exception is the one rethrown.
            try {
                if (session != null){
                    session.rollback();
                    session.close();
                }if (connection != null){
                    connection.close();
                }
            } catch (JMSException e1) {
                LOGGER.error("Error :{}", e1);
            }
            throw new DsrQueueRuntimeException("Internal error. Can't receive JMS message", e);

        }
    }

    @Override
    public void purgeAllMessages() {
        try {
            // Each message costs its own connection: three messages take three removing calls plus
            // one more whose null result ends the loop.
            T deleted = purgeOneMessage(null);
            while (deleted != null) {
                deleted = purgeOneMessage(null);
            }
        }catch (Exception e) {
            throw new DsrQueueRuntimeException("Internal error. Can't receive JMS message", e);
        }
    }

    @Override
    public void purgeMessagesForSubject(String subjectId) {
        try {
            // Same loop as the purge of everything, but the selector limits each receive to this
            // subject's messages.
            T deleted = purgeOneMessage(subjectId);
            while (deleted != null) {
                deleted = purgeOneMessage(subjectId);
            }
        }catch (Exception e) {
            throw new DsrQueueRuntimeException("Internal error. Can't receive JMS message", e);
        }
    }

    /**
     * The closure runs after each send but before commit, so it sees objects whose delivery can
     * still be rolled back.
     */
    protected boolean sendMessage(List<T> commands, Closure<T> closure) {
        Connection connection = null;
        Session session = null;
        try {
            connection = connectionFactory.createConnection();
            //Transactional and auto-acknowledge
            session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer =
                    session.createProducer(destination);


            connection.start();

            for (T command : commands) {
                Message message = messageConverter.toMessage(command, session);
                producer.send(message);
                closure.execute(command);
            }
            // Nothing sent in this loop reaches consumers until this commit, which publishes the
            // whole list at once.
            session.commit();
            session.close();
            connection.close();

            return true;

        } catch (Exception e) {
            // The error is logged and the method falls through to return false instead of
            // throwing.
            LOGGER.error(e);
            try {
                if (session != null){
                    session.rollback();
                    session.close();
                }if (connection != null){
                    connection.close();
                }
            } catch (JMSException e1) {
                LOGGER.error(e1);
            }
        }
        return false;
    }

    @Override
    public void sendMessageUpdate(T command, Phase phase) {
    }

    @Override
    public void sendMessageUpdate(List<T> commands, Phase phase) {
    }

    @Override
    public void purgeAllMessagesForSubject(String subjectId) {
        try {
            // Identical to purgeMessagesForSubject: repeats single removals for this subject until
            // a call returns null.
            T deleted = purgeOneMessage(subjectId);
            while (deleted != null) {
                deleted = purgeOneMessage(subjectId);
            }
        }catch (Exception e) {
            throw new DsrQueueRuntimeException("Internal error. Can't receive JMS message", e);
        }
    }
}
