/*
 * Builds a command-queue dispatcher over a multi-worker repository with a pool of one session. It
 * fills that session with a worker that blocks on a latch, then queues a not-ready HIGH worker and
 * a ready LOW worker while the pool is full. Workers return themselves to the repository and
 * notify the dispatcher when their run ends, which lets the dispatcher look at the queue again
 * once the session is free.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

import static org.junit.Assert.assertTrue;

import com.assaabloy.shared.dsr.chaosrouter.accesspointcommandqueue.AccessPointCommandQueueMultiWorkerRepository;
import com.assaabloy.shared.dsr.chaosrouter.queueutils.WorkerPriority;
import com.assaabloy.shared.dsr.model.internal.commandqueue.AccessPointCommand;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * With every session of the dispatcher's pool busy and a battery lock waiting out its resend
 * delay, a powered lock whose worker the dispatcher looked at meanwhile is still served once a
 * session is free.
 */
public class DispatcherPoolFullTest {

    private final AccessPointCommandQueueMultiWorkerRepository<AccessPointCommand> repository =
            new AccessPointCommandQueueMultiWorkerRepository<>(null);
    private AccessPointCommandQueueDispatcher dispatcher;

    @Test
    public void aWorkerPolledWhileThePoolIsFullIsServedLater() throws InterruptedException {
        // Set before the dispatcher and its DsrProperties are built; a limit of one session lets
        // the blocked worker fill the pool.
        System.setProperty("dsr.max.active.accesspoint.session", "1");
        dispatcher = new AccessPointCommandQueueDispatcher(repository, new DsrProperties());
        CountDownLatch slowLockAnswers = new CountDownLatch(1);
        CountDownLatch slowLockCalled = new CountDownLatch(1);
        CountDownLatch otherLockServed = new CountDownLatch(1);
        // returnWorker queues a worker as a connecting lock or an ended run does.
        repository.returnWorker(new Worker(WorkerPriority.LOW, true, () -> {
            slowLockCalled.countDown();
            await(slowLockAnswers);
        }));
        dispatcher.dispatchQueues();
        // The slow worker now holds the only session until slowLockAnswers is counted down.
        assertTrue(slowLockCalled.await(5, TimeUnit.SECONDS));

        // HIGH but not ready, with a 20000 ms wait far longer than the test's 5 s waits.
        repository.returnWorker(new Worker(WorkerPriority.HIGH, false, null));
        repository.returnWorker(new Worker(WorkerPriority.LOW, true, otherLockServed::countDown));
        // The dispatcher is notified while the pool is still full; the sleep gives it time to look
        // at the queued workers before the session frees.
        dispatcher.notifyListeners();
        Thread.sleep(500L);
        slowLockAnswers.countDown();

        assertTrue("the other lock's commands were sent", otherLockServed.await(5, TimeUnit.SECONDS));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A lock's worker: ready or still waiting out its resend delay, with one run of commands. */
    private final class Worker implements QueueWorkerInterface {
        private final WorkerPriority priority;
        private final boolean ready;
        private final Runnable commands;
        /**
         * Volatile because the run thread clears it and dispatcher threads read it.
         */
        private volatile boolean hasMessages = true;

        Worker(WorkerPriority priority, boolean ready, Runnable commands) {
            this.priority = priority;
            this.ready = ready;
            this.commands = commands;
        }

        /**
         * Runs the commands, marks the worker empty, returns it to the repository and notifies the
         * dispatcher, as an ended run does.
         */
        @Override
        public void run() {
            commands.run();
            hasMessages = false;
            repository.returnWorker(this);
            dispatcher.notifyListeners();
        }

        @Override
        public WorkerPriority getWorkerPriority() {
            return priority;
        }

        @Override
        public boolean hasMessages() {
            return hasMessages;
        }

        @Override
        public boolean isReadyToSend() {
            return ready;
        }

        @Override
        public long getWaitingTimeUntilReadyToSend() {
            return ready ? 0L : 20000L;
        }

        @Override
        public boolean isStopped() {
            return false;
        }

        @Override
        public void sendCallbackLater() {
        }
    }
}
