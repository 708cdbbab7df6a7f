/*
 * For a given processor id, supplies a JMS message selector, and builds a message listener around
 * a command processor and its session.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import javax.jms.MessageListener;
import javax.jms.Session;

public interface JmsDelegatorFactory<T> {

    String getMessageSelector(String uniqueId);

    MessageListener createMessageListener(CommandProcessor<T> commandProcessor, Session session);
}
