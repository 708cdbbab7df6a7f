/*
 * Guards an access point by acquiring its semaphore before each proxied agent call and releasing
 * it after, giving up with AccessPointIsBusyException when the wait runs out.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;

import java.lang.reflect.Method;

public class WaitingForSemaphoreInterceptor implements DelegateCallInterceptor {

    private String doorId;
    private AccessPointSemaphore accessPointSemaphore;
    private static final long WAIT_TIMEOUT = 5000L;

    public WaitingForSemaphoreInterceptor(final String doorId, final AccessPointSemaphore accessPointSemaphore) {
        this.doorId = doorId;
        this.accessPointSemaphore = accessPointSemaphore;
    }

    @Override
    public void doBefore(Method method, Object... args) {
        try {
            // WAIT_TIMEOUT bounds the wait; a false return means the access point stayed held by
            // another call.
            if (!this.accessPointSemaphore.tryAcquire(this.doorId, WAIT_TIMEOUT)) {
                throw new AccessPointIsBusyException(this.doorId);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as AccessPointUnavailableException, carrying the
            // InterruptedException as its cause.
            throw new AccessPointUnavailableException(this.doorId, e);
        }
    }

    @Override
    public void doAfter(Method method, Object... args) {
        // Called from the intercepting handler's finally block, which is reached only after
        // doBefore has acquired the permit.
        this.accessPointSemaphore.release(this.doorId);
    }

}
