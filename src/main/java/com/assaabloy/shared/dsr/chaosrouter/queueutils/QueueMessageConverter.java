/*
 * A Spring message converter that also maps a JMS message to a command, and a command to an object
 * message for a given session.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConverter;

public interface QueueMessageConverter<T> extends MessageConverter {
    T fromQueueMessage(Message message);

    ObjectMessage toQueueMessage(T command, Session session);
}
