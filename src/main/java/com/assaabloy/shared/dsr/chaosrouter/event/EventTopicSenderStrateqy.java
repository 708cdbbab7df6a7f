/*
 * Sends DsrEventMessages one at a time through an injected Spring JmsTemplate. Update sends do
 * nothing.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueSenderStrategy;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

import org.springframework.jms.core.JmsTemplate;

public class EventTopicSenderStrateqy implements QueueSenderStrategy<DsrEventMessage> {
    private JmsTemplate outJmsTemplate;

    public EventTopicSenderStrateqy(JmsTemplate outTemplate){
        this.outJmsTemplate = outTemplate;

    }

    /**
     * Sending DsrEventMessage
     * @param command DsrEventMessage
     */
    @Override
    public void sendMessage(DsrEventMessage command, Phase phase) {
        // convertAndSend without a destination goes to the template's default destination, using
        // the template's configured message converter. Spring reports JMS failures here as
        // unchecked JmsException.
        outJmsTemplate.convertAndSend(command);
    }

    @Override
    public void sendMessage(List<DsrEventMessage> commands, Phase phase) {
        for(DsrEventMessage command: commands){
            // The given phase is not passed on. Each message is sent with Phase.PROVISIONING,
            // which the single-message overload does not read, and there is no shared transaction,
            // so earlier messages stay sent if a later one fails.
            sendMessage(command, Phase.PROVISIONING);
        }
    }

    @Override
    public void sendMessageUpdate(DsrEventMessage command, Phase phase) {
    }

    @Override
    public void sendMessageUpdate(List<DsrEventMessage> commands, Phase phase) {
    }
}
