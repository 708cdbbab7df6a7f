/*
 * Supplies the listener wiring for event topics. Each attached CommandProcessor gets its own
 * JmsMessageListenerToQueueListenerDelegator, bound to the session it is created for and sharing
 * the one injected DsrEventMessageQueueMessageConverter.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.jms.JmsMessageListenerToQueueListenerDelegator;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.JmsDelegatorFactory;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;

import javax.jms.MessageListener;
import javax.jms.Session;

public class EventJmsDelegatorFactoryImpl implements JmsDelegatorFactory<DsrEventMessage> {

    private DsrEventMessageQueueMessageConverter messageQueueMessageConverter;

    public EventJmsDelegatorFactoryImpl(DsrEventMessageQueueMessageConverter messageQueueMessageConverter){
        this.messageQueueMessageConverter = messageQueueMessageConverter;
    }

    @Override
    public String getMessageSelector(String uniqueId) {
        // Null means the consumer is created with no message selector, so every attached listener
        // receives every message on the destination.
        return null;
    }

    @Override
    public MessageListener createMessageListener(CommandProcessor<DsrEventMessage> dsrEventMessageCommandProcessor, Session session) {
        return new JmsMessageListenerToQueueListenerDelegator<DsrEventMessage>(dsrEventMessageCommandProcessor, session, messageQueueMessageConverter);
    }
}
