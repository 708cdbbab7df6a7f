/*
 * Creates a message consumer or a queue browser on a session for a given unique ID, and leaves any
 * filtering by that ID to the implementation.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.Session;

public interface ConsumerStrategy {
    MessageConsumer createConsumer(Session session, String uniqueId) throws JMSException;
    QueueBrowser createBrowser(Session session, String uniqueId) throws JMSException;

}
