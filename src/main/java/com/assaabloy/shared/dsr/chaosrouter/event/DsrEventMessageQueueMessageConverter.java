/*
 * Converts between DsrEventMessage objects and JMS ObjectMessages. The Spring-style toMessage and
 * fromMessage simply delegate to the typed toQueueMessage and fromQueueMessage, so both interfaces
 * behave the same. A JMSException on the typed path is rethrown as an unchecked RuntimeException.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueMessageConverter;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class DsrEventMessageQueueMessageConverter implements QueueMessageConverter<DsrEventMessage> {

    public DsrEventMessageQueueMessageConverter() {
    }

    @Override
    public ObjectMessage toQueueMessage(DsrEventMessage qm, Session session) {
        try{
            ObjectMessage msg = session.createObjectMessage();
            msg.setObject(qm);
            return msg;
        }catch (JMSException je){
            throw new RuntimeException(je);
        }
    }

    @Override
    public DsrEventMessage fromQueueMessage(Message message) {
        DsrEventMessage dsrMessage = null;
        // Any message that is not an ObjectMessage, including null, yields null rather than an
        // error. A payload of another type fails the cast with ClassCastException.
        if(message instanceof ObjectMessage) {
            try {
                ObjectMessage objectMessage = (ObjectMessage) message;
                dsrMessage = (DsrEventMessage) objectMessage.getObject();
            } catch (JMSException je) {
                throw new RuntimeException(je);
            }
        }
        return dsrMessage;

    }

    @Override
    public Message toMessage(Object object, Session session) throws JMSException {
        Message message = null;
        // An object of any other type, or null, produces a null Message instead of an exception.
        if(object instanceof DsrEventMessage) {
            DsrEventMessage dsrMEssage = (DsrEventMessage) object;
            message = toQueueMessage(dsrMEssage, session);
        }
        return message;
    }

    @Override
    public Object fromMessage(Message message) throws JMSException {
        return fromQueueMessage(message);
    }

}
