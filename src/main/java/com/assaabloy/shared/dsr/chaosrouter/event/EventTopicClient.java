/*
 * Publishes DsrEventMessages over one long-lived JMS connection, which is opened and started in
 * the constructor and closed only in finalize. Each list send opens its own transacted session,
 * sends every event persistently through the inherited converter and commits them together. On any
 * failure it logs, rolls back and returns normally, so callers get no exception. The inherited
 * single-message send wraps the event in a list and so ends up in this override, while the purge
 * methods still open their own connections in JmsQueueClient.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.jms.JmsQueueClient;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.support.converter.MessageConverter;

public class EventTopicClient extends JmsQueueClient<DsrEventMessage> {
    private static final Logger LOGGER = LogManager.getLogger(EventTopicClient.class);

    /**
     * Shared by every send. Each call creates and closes only its own session on it.
     */
    private Connection connection = null;

    public EventTopicClient(ConnectionFactory connectionFactory, MessageConverter messageConverter, Destination destination) {
        super(connectionFactory, messageConverter, destination);

        try {
            this.connection = connectionFactory.createConnection();
            connection.start();
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }

    }
    protected void finalize() throws Throwable {
        if(connection != null){
            connection.close();
        }

        super.finalize();
    }
    public void sendMessage(List<DsrEventMessage> commands, Phase phaseFilter) {

        Session session = null;
        try {
            // Transacted session: none of the sends in the loop reach consumers until the commit
            // below. JMS ignores the acknowledge mode for transacted sessions.
            session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);


            MessageProducer producer =
                    session.createProducer(destination);
            // Persistent delivery asks the broker to keep the events across a broker restart.
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);

            for (DsrEventMessage event : commands) {

                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Sending event: " + event.getEventMessageType());
                }
                Message message = messageConverter.toMessage(event, session);
                producer.send(message);
            }
            session.commit();
            // Only the session is closed; the shared connection stays open for later calls.
            session.close();

        } catch (Exception e) {
            // The error is logged and not rethrown, unlike JmsQueueClient's list send, which
            // throws DsrQueueRuntimeException.
            LOGGER.error("Error while sending message :{}", e);

            try {
                if (session != null){
                    session.rollback();
                    session.close();
                }
            } catch (javax.jms.JMSException jmsException) {
                LOGGER.error("Error when trying to rollback session " + jmsException);
            }

        }

    }
}
