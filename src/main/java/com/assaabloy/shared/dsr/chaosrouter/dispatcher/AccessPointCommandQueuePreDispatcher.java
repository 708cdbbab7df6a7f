/*
 * Contract for waking the pre-dispatcher, sharing its per-access-point semaphore, cancelling tasks
 * and requeueing parked access points.
 */
package com.assaabloy.shared.dsr.chaosrouter.dispatcher;

public interface AccessPointCommandQueuePreDispatcher {

    void notifyListeners();
    
    DispatcherSemaphore getSemaphore();

	void cancel(String accessPointId);
	
	void enequeWaiting(String accessPointId);
}
