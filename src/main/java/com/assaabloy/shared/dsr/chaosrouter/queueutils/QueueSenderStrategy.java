/*
 * Sends one command or a list of commands to the queue under a phase, either as a new message or
 * as an update.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

public interface QueueSenderStrategy<T> {
    void sendMessage(T command, Phase phase);

    void sendMessage(List<T> command, Phase phase);

    void sendMessageUpdate(T command, Phase phase);

    void sendMessageUpdate(List<T> command, Phase phase);
}
