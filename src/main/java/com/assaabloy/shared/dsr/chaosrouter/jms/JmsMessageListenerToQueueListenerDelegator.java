/*
 * Adapts a JMS MessageListener to a CommandProcessor. Each incoming message is converted to T and
 * handed to the processor. The transacted session given at construction is then committed if the
 * processor returns true and rolled back if it returns false. Subclasses may override preCommit to
 * act on the raw message just before the commit.
 */
package com.assaabloy.shared.dsr.chaosrouter.jms;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.ListenerDelegator;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.QueueMessageConverter;
import com.assaabloy.shared.dsr.exception.DsrQueueRuntimeException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmsMessageListenerToQueueListenerDelegator<T> implements ListenerDelegator {
    private static final Logger LOGGER = LogManager.getLogger(JmsMessageListenerToQueueListenerDelegator.class);

    protected CommandProcessor<T> commandProcessor;
    protected Session session;
    protected QueueMessageConverter<T> queueMessageConverter;

    public JmsMessageListenerToQueueListenerDelegator(CommandProcessor<T> commandProcessor, Session session, QueueMessageConverter<T> queueMessageConverter) {
        this.commandProcessor = commandProcessor;
        this.session = session;
        this.queueMessageConverter = queueMessageConverter;
    }

    public void onMessage(Message message) {
        // The converter may return null, as DsrEventMessageQueueMessageConverter does for a
        // non-object message, and that null is passed to the processor as it is.
        T dsrMessage = queueMessageConverter.fromQueueMessage(message);

        try {
            // True commits the session, which acknowledges the message. False rolls it back, so
            // the broker redelivers it under its redelivery settings.
            if (commandProcessor.process(dsrMessage)){
                preCommit(message);
                session.commit();
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Message COMMIT: " + dsrMessage.toString());
                }
            }else{
                session.rollback();
                LOGGER.warn("Message ROLLBACK: " + dsrMessage.toString());
            }
        } catch (JMSException e) {
            // onMessage cannot throw checked exceptions, so a commit or rollback failure is
            // wrapped in DsrQueueRuntimeException.
            throw new DsrQueueRuntimeException(e);
        }
    }

    /**
     * Hook run before the session is committed; does nothing here.
     * @param message
     */
    @Override
    public void preCommit(Message message) {

    }

    /**
     * Does nothing; the session is fixed at construction.
     * @param ownSession
     */
    @Override
    public void setSession(Session ownSession) {

    }
}
