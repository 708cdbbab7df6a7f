package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

/**
 * Implemented by both the dispatcher and the pre-dispatcher that afterCommit notifies.
 */
public interface QueueDispatcher {
    /**
     * Notifies the listeners that messages have been sent and that they can try to send new messages, waking the
     * threads if they are waiting
     */
    void notifyListeners();

    /**
     * Fetches new messages from the database and sends it to the receiver
     */
    void dispatchQueues();
}
