/*
 * Drives calls through proxies that wrap a Runnable with a semaphore interceptor for one door. A
 * slow call on a second thread holds that door's permit while the main thread tries more calls.
 * Two latches order the threads: one signals that the slow call has started, and the other lets it
 * finish.
 */
package com.assaabloy.shared.dsr.chaosrouter.accesspointsender;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.shared.dsr.chaosrouter.AccessPointSemaphore;
import com.assaabloy.shared.dsr.chaosrouter.DirectSemaphoreInterceptor;
import com.assaabloy.shared.dsr.chaosrouter.DynamicDelegator;
import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A lock takes one call at a time: the agents the door module mapper hands out hold the door's
 * single permit for the length of a call, and a call refused as busy gives back no permit it did
 * not take.
 */
public class LockCallPermitTest {

    /**
     * Shared by every agent of the test, so all of them compete for the permit of door-1.
     */
    private final AccessPointSemaphore semaphore = new AccessPointSemaphore();

    @Test
    public void callsRefusedWhileTheLockIsBusyLeaveItBusy() throws InterruptedException {
        CountDownLatch inCall = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        Runnable slowCall = agent(() -> {
            inCall.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Thread caller = new Thread(slowCall);
        caller.start();
        assertTrue(inCall.await(5, TimeUnit.SECONDS));

        // Fails the test if the wrapped call body ever runs, so only a refusal before the delegate
        // is reached passes.
        Runnable quickCall = agent(() -> fail("called while the lock was busy"));
        // Two attempts, because a first refusal that gave a permit back would let the second one
        // through.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                quickCall.run();
                fail("attempt " + attempt + " was not refused");
            } catch (AccessPointIsBusyException expected) {
                // the lock is still in the slow call
            }
        }
        answer.countDown();
        caller.join(5000L);

        CountDownLatch called = new CountDownLatch(1);
        // Runs on this thread, so the latch count is already zero when the call returns.
        agent(called::countDown).run();
        assertTrue("the lock takes calls again once free", called.getCount() == 0);
    }

    private Runnable agent(Runnable lockCall) {
        return DynamicDelegator.createInterceptingDelegateForClass(Runnable.class, lockCall,
                new DirectSemaphoreInterceptor("door-1", semaphore));
    }
}
