/*
 * Attaches every given CommandProcessor to the topic listener strategy during construction, so
 * each one starts receiving messages as soon as this object is built. Processors whose unique ID
 * is already attached are skipped by attachWorker.
 */
package com.assaabloy.shared.dsr.chaosrouter.event;

import com.assaabloy.shared.dsr.chaosrouter.queueutils.CommandProcessor;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;

import java.util.List;

public class TopicListenerAttacher {
    public TopicListenerAttacher(JmsSingleTopicListenerStrategy jmsSingleTopicListenerStrategy, List<CommandProcessor<DsrEventMessage>> commandProcessorList){
        for(CommandProcessor<DsrEventMessage> commandProcessor : commandProcessorList){
            jmsSingleTopicListenerStrategy.attachWorker(commandProcessor);
        }


    }
}
