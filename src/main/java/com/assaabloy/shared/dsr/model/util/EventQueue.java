/*
 * Holds events in two FIFO deques behind one ReentrantLock. offer appends to the priority or the
 * normal deque and wakes one waiting consumer. poll takes from the priority deque first and waits
 * on the notEmpty condition while both deques are empty. clear empties both. Each event is removed
 * by exactly one poll.
 */
package com.assaabloy.shared.dsr.model.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe FIFO queue of events in which prioritised events are taken before all others.
 * poll waits a while for an event, so a consumer loop does not spin on an empty queue.
 */
public class EventQueue<T> {

    /**
     * poll waits at most this long in total, 5000 ms, summed over all its wake-ups.
     */
    static final long POLL_TIMEOUT_MILLIS = 5000L;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Deque<T> priorityEvents = new ArrayDeque<>();
    private final Deque<T> events = new ArrayDeque<>();

    public void offer(T event, boolean priority) {
        lock.lock();
        try {
            if (priority) {
                // ArrayDeque rejects null, so offering a null event throws NullPointerException
                // inside the lock; the finally block still releases the lock.
                priorityEvents.addLast(event);
            } else {
                events.addLast(event);
            }
            // signal rather than signalAll, because one event can satisfy only one consumer.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes the next event, waiting up to POLL_TIMEOUT_MILLIS for one. Returns null when none came
     * in that time or the waiting thread was interrupted; the interrupt status is kept.
     */
    public T poll() {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(POLL_TIMEOUT_MILLIS);
            // This is a loop, not an if, because awaitNanos can return after a spurious wake-up or
            // after another consumer has taken the event. awaitNanos returns the time left, so a
            // wake-up after 2000 ms waits only the remaining 3000 ms.
            while (priorityEvents.isEmpty() && events.isEmpty()) {
                if (nanos <= 0L) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return priorityEvents.isEmpty() ? events.pollFirst() : priorityEvents.pollFirst();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * clear does not signal, so waiting consumers keep waiting until a later offer or their
     * timeout.
     */
    public void clear() {
        lock.lock();
        try {
            priorityEvents.clear();
            events.clear();
        } finally {
            lock.unlock();
        }
    }
}
