package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConverter;

/**
 * MessageConverter that knows how to handle DSR messages that are sent to access point specific queues.
 */
public class AccessPointCommandMessageConverter implements MessageConverter {

    /**
     * Message property that access point selectors filter on. getMessageSelectorForId and
     * getAccessPointIdForMessageSelector rely on this exact text.
     */
    public static final String SELECTOR_PROPERTYNAME = "AccessPointID";
    public static final String HOUSEKEEPER_PROPERTYNAME = "isHouseKeeping";

    /**
     * Converts a message object to a message. Called when dispatching messages to the queue.
     *
     * @param object The object to be converted.
     * @return The converted object, or null, if no object to convert was supplied.
     */
    @Override
    public Message toMessage(Object object, Session session) throws JMSException {
        ObjectMessage message = null;

        // Any object that is not an AccessPointCommand, including null, yields a null message.
        if (object instanceof AccessPointCommand) {
            AccessPointCommand command = (AccessPointCommand) object;
            message = session.createObjectMessage();
            message.setObject(command);
            // Tags the message with its access point, so a consumer using that id's selector
            // receives only that access point's commands.
            message.setStringProperty(SELECTOR_PROPERTYNAME, command.getAccessPointId());
            message.setBooleanProperty(HOUSEKEEPER_PROPERTYNAME, command.isHouseKeeping());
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
    public Object fromMessage(Message message) throws JMSException {
        Object object = null;

        // A message that is not an ObjectMessage yields null.
        if (message instanceof ObjectMessage) {
            object = ((ObjectMessage) message).getObject();
        }

        return object;
    }

    /**
     * Helper method for getting the message selector for the id of the access point we're interested in.
     * @param accessPointId The id of the access point.
     * @return The message selector for the id.
     */
    public static String getMessageSelectorForId(String accessPointId) {
        // For example, "AP1" gives "AccessPointID = 'AP1'".
        return SELECTOR_PROPERTYNAME + " = '" + accessPointId + "'";
    }

    /**
     * Helper method for getting the id of the access point from the message selector for that access point.
     * @param messageSelector The message selector for the access point.
     * @return The id of the access point.
     */
    public static String getAccessPointIdForMessageSelector(String messageSelector) {
        // Takes the text after the first quote, up to but not including the last character.
        // "AccessPointID = 'AP1'" gives "AP1". The selector must end with the closing quote, as
        // getMessageSelectorForId builds it.
        return messageSelector.substring(messageSelector.indexOf("'") + 1, messageSelector.length() - 1);
    }
}
