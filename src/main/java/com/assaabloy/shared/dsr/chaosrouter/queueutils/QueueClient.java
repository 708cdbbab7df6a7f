/*
 * Combines queue purging and sending in one type and adds no members of its own.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

public interface QueueClient<T> extends QueueCleaner<T>, QueueSenderStrategy<T> {

}
