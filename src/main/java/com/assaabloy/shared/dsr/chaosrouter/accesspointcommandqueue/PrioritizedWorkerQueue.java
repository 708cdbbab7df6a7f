/*
 * Holds dispatcher workers in two concurrent queues chosen by the worker's priority: add, offer
 * and addAll route HIGH workers to one queue and any other priority to the other. poll scans the
 * whole high queue before the low one and moves each worker it examines to the tail. It returns
 * the first worker that is ready to send and has messages. While scanning, it keeps the smallest
 * wait reported by workers that are not ready, which getWorkerWaitTime returns afterwards.
 * Operations without a clear meaning across two queues, such as peek, iterator and equals, throw
 * UnsupportedOperationException.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue;

import com.assaabloy.shared.dsr.chaosrouter.dispatcher.QueueWorkerInterface;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrioritizedWorkerQueue implements Queue<QueueWorkerInterface> {

	private static final Logger LOGGER = LogManager.getLogger(PrioritizedWorkerQueue.class);
	private static final String EXCEPTION_STRING = "Not applicable on multi-backend queue";
	/**
	 * This is both the reset value of the wait time and its result when a poll finds no worker
	 * that is still waiting.
	 */
	public static final long MAX_WAIT = 60000;

	/**
	 * Holds the result of the most recent poll only; it is a plain field, reset at the start of
	 * every poll.
	 */
	private long timeUntilNextWakingWorker = MAX_WAIT;
	private ConcurrentLinkedQueue<QueueWorkerInterface> highPrioQueue = new ConcurrentLinkedQueue<>();
	private ConcurrentLinkedQueue<QueueWorkerInterface> lowPrioQueue = new ConcurrentLinkedQueue<>();

	@Override
	public boolean add(QueueWorkerInterface e) {
		if (e.getWorkerPriority() == WorkerPriority.HIGH)
			return highPrioQueue.add(e);
		else
			return lowPrioQueue.add(e);
	}

	@Override
	public boolean offer(QueueWorkerInterface e) {
		if (e.getWorkerPriority() == WorkerPriority.HIGH)
			return highPrioQueue.offer(e);
		else
			return lowPrioQueue.offer(e);
	}

	@Override
	public QueueWorkerInterface poll() {
		timeUntilNextWakingWorker = MAX_WAIT;
		QueueWorkerInterface worker = null;
		try {
			// The size is read once so that each worker is examined at most once per poll; because
			// examined workers go back to the tail, an unbounded loop would never end when no
			// worker is ready.
			int maxLoops = highPrioQueue.size();
			while (maxLoops > 0) {
				worker = highPrioQueue.poll();
				// The queue can shrink after the size was read, so poll may return null; the count
				// is still decremented so the loop ends.
				if (worker != null) {
					LOGGER.debug("Found hi prio worker");
					if (worker.isReadyToSend()) {
						LOGGER.debug("Worker is ready to send");
						if (worker.hasMessages()) {
							LOGGER.debug("Worker has messages");
							// The returned worker is not put back, so it stays out of the queue
							// until it is added again.
							return worker;
						}
					} else {
						// Only workers that are not ready affect the wait time; a ready worker
						// with no messages is simply rotated.
						storeWorkerWaitingTime(worker.getWaitingTimeUntilReadyToSend());

					}
					// Re-adding at the tail gives round-robin order, so the next poll starts with
					// workers that were not examined this time.
					highPrioQueue.add(worker);
				}
				maxLoops--;
			}

			// The low-priority queue is reached only when no high-priority worker was returned.
			maxLoops = lowPrioQueue.size();

			while (maxLoops > 0) {
				worker = lowPrioQueue.poll();
				if (worker != null) {
					LOGGER.debug("Found lo prio worker");
					if (worker.isReadyToSend()) {
						LOGGER.debug("Worker is ready to send");
						if (worker.hasMessages()) {
							LOGGER.debug("Worker has messages");
							return worker;
						}
					} else {
						storeWorkerWaitingTime(worker.getWaitingTimeUntilReadyToSend());

					}
					lowPrioQueue.add(worker);
				}
				maxLoops--;
			}
			return null;
		} catch (RuntimeException trE) {
			LOGGER.warn("An exception occurred while poll from worker queue", trE);
			// The worker being examined when the exception arose is offered again, so it is not
			// lost from the queue.
			if (worker != null)
				offer(worker);
			return null;
		}
	}

	private void storeWorkerWaitingTime(long time) {
		// Keeps the minimum: starting at 60000, waits of 5000 and then 20000 leave 5000, and a
		// wait of 0 is always stored.
		if (time == 0 || time < timeUntilNextWakingWorker) {
			timeUntilNextWakingWorker = time;
		}
	}

	@Override
	public QueueWorkerInterface peek() {
		throw new UnsupportedOperationException(EXCEPTION_STRING);
	}

	@Override
	public boolean isEmpty() {
		return highPrioQueue.isEmpty() && lowPrioQueue.isEmpty();
	}

	@Override
	public int size() {
		return highPrioQueue.size() + lowPrioQueue.size();
	}

	@Override
	public boolean contains(Object o) {
		return highPrioQueue.contains(o) || lowPrioQueue.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		// Short-circuit evaluation means that an object found in the high queue is not searched
		// for in the low queue.
		return highPrioQueue.remove(o) || lowPrioQueue.remove(o);
	}

	@Override
	public Object[] toArray() {
		// High-priority workers come first in the array, followed by low-priority ones.
		List<QueueWorkerInterface> l = new LinkedList<>();
		l.addAll(highPrioQueue);
		l.addAll(lowPrioQueue);
		return l.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Iterator<QueueWorkerInterface> iterator() {
		throw new UnsupportedOperationException(EXCEPTION_STRING);
	}

	@Override
	public QueueWorkerInterface remove() {
		throw new UnsupportedOperationException(EXCEPTION_STRING);
	}

	@Override
	public QueueWorkerInterface element() {
		throw new UnsupportedOperationException(EXCEPTION_STRING);
	}

	@Override
	public void clear() {
		highPrioQueue.clear();
		lowPrioQueue.clear();
	}

	@Override
	public boolean addAll(Collection<? extends QueueWorkerInterface> c) {
		int added = 0;
		for (QueueWorkerInterface queueWorkerInterface : c) {
			if (queueWorkerInterface.getWorkerPriority() == WorkerPriority.HIGH) {
				if (highPrioQueue.add(queueWorkerInterface))
					added++;
			} else {
				if (lowPrioQueue.add(queueWorkerInterface))
					added++;
			}
		}
		// ConcurrentLinkedQueue.add always returns true, so any non-empty collection yields true.
		return added > 0;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// both queues must be processed, so no short-circuit
		return highPrioQueue.removeAll(c) | lowPrioQueue.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// both queues must be processed, so no short-circuit
		return highPrioQueue.retainAll(c) | lowPrioQueue.retainAll(c);
	}

	@Override
	public String toString() {
		return highPrioQueue.toString() + lowPrioQueue.toString();
	}

	@Override
	public boolean equals(Object o) {
		throw new UnsupportedOperationException(EXCEPTION_STRING);
	}

	@Override
	public int hashCode() {
		// Neither queue overrides hashCode, so the sum depends on the identity of the two inner
		// queues and not on their contents.
		return highPrioQueue.hashCode() + lowPrioQueue.hashCode();
	}

	/**
	 * If the last poll returned early, only workers examined before the return counted toward this
	 * value.
	 */
	public long getWorkerWaitTime() {
		return timeUntilNextWakingWorker;
	}

	public boolean isHighWorkerAvilable() {
		// This reports only whether high-priority workers are queued, not whether any of them is
		// ready or has messages.
		return !highPrioQueue.isEmpty();
	}

}
