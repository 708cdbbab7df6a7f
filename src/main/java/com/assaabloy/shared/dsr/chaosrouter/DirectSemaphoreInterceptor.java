/*
 * Guards a delegated call with a per-door permit from a shared AccessPointSemaphore: doBefore
 * takes the permit and throws AccessPointIsBusyException when tryAcquire returns false, and
 * doAfter gives the permit back.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;

import java.lang.reflect.Method;

public class DirectSemaphoreInterceptor implements DelegateCallInterceptor {

    private String doorId;
    private AccessPointSemaphore accessPointSemaphore;

    public DirectSemaphoreInterceptor(String doorId, AccessPointSemaphore accessPointSemaphore) {
        this.doorId = doorId;
        this.accessPointSemaphore = accessPointSemaphore;
    }

    @Override
    public void doBefore(Method method, Object... args) {
        if (!accessPointSemaphore.tryAcquire(doorId)) {
            throw new AccessPointIsBusyException(doorId);
        }
    }

    @Override
    public void doAfter(Method method, Object... args) {
        // Releases without checking whether a permit was taken, so this must only follow a
        // doBefore that returned normally.
        accessPointSemaphore.release(doorId);
    }
}
