/*
 * A JMS message listener that is also given its session and has a pre-commit hook for each
 * message.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

public interface ListenerDelegator extends MessageListener {
    void preCommit(Message message);

    void setSession(Session session);
}
