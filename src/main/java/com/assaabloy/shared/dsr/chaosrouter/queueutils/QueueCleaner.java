/*
 * Purges queued messages, either by door id (one or many) or for the whole queue.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

public interface QueueCleaner<T> {
    T purgeOneMessage(String doorId);

    void purgeMessagesForSubject(String doorId);

    void purgeAllMessagesForSubject(String doorId);

    void purgeAllMessages();
}
