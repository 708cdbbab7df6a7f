package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueMessageConverter;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * MessageConverter that knows how to handle DSR messages that are sent to access point specific queues.
 */
public class AccessPointCommandQueueMessageConverter implements QueueMessageConverter<AccessPointCommand> {

    /**
     * Same property names as AccessPointCommandMessageConverter, so a selector built by either
     * class matches messages built here.
     */
    public static final String SELECTOR_PROPERTYNAME = "AccessPointID";
    public static final String HOUSEKEEPER_PROPERTYNAME = "isHouseKeeping";

    /**
     * Convert a message to an object. Called when receiving a message in the listener.
     *
     * @param message The message received.
     * @return The converted message.
     */
    @Override
    public AccessPointCommand fromQueueMessage(Message message) {
        AccessPointCommand dsrMessage = null;

        // A message that is not an ObjectMessage yields null. A JMSException is rethrown unchecked
        // because this method declares no checked exceptions.
        if (message instanceof ObjectMessage) {
            try {
                // Throws ClassCastException if the payload is not an AccessPointCommand.
                dsrMessage = (AccessPointCommand) ((ObjectMessage) message).getObject();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        }

        return dsrMessage;
    }

    @Override
    public ObjectMessage toQueueMessage(AccessPointCommand message, Session session) {
        try {
            ObjectMessage objectMessage = session.createObjectMessage();
            objectMessage.setObject(message);
            // Sets the selector property so each access point's consumer picks out only its own
            // commands.
            objectMessage.setStringProperty(SELECTOR_PROPERTYNAME, message.getAccessPointId());
            objectMessage.setBooleanProperty(HOUSEKEEPER_PROPERTYNAME, message.isHouseKeeping());
            return objectMessage;
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a message object to a message. Called when dispatching messages to the queue.
     *
     * @param object The object to be converted.
     * @return The converted object, or null, if no object to convert was supplied.
     */
    @Override
    public Message toMessage(Object object, Session session) {
        Message message = null;

        // Any object that is not an AccessPointCommand, including null, yields a null message.
        if (object instanceof AccessPointCommand) {
            AccessPointCommand dsrMessage = (AccessPointCommand) object;
            message = toQueueMessage(dsrMessage, session);
        }

        return message;
    }

    /**
     * Convert a message to an object. Called when receiving a message in the listener.
     *
     * @param message The message received.
     * @return The converted message.
     */
    @Override
    public Object fromMessage(Message message) {
        return fromQueueMessage(message);
    }
}
