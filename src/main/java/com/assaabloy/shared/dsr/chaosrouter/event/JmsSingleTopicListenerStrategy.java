/*
 * Fixes the generic single-destination listener strategy to DsrEventMessage and adds no behaviour
 * of its own. The subscribe destination, connection factory and delegator factory go straight to
 * JmsSingleDestinationListenerStrategy.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.jms.JmsSingleDestinationListenerStrategy;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.JmsDelegatorFactory;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

public class JmsSingleTopicListenerStrategy extends JmsSingleDestinationListenerStrategy<DsrEventMessage> {


    public JmsSingleTopicListenerStrategy(Destination subscribeDestination, ConnectionFactory connectionFactory, JmsDelegatorFactory<DsrEventMessage> dsrEventMessageJmsDelegatorFactory) {
        super(subscribeDestination, connectionFactory, dsrEventMessageJmsDelegatorFactory);
    }

}
