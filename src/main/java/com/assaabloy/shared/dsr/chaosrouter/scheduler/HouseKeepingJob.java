/*
 * Stores a HouseKeeper, a repeat interval and an access-point limit at construction, and on each
 * execute() asks the HouseKeeper to enqueue housekeeping for up to that many due access points.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

/**
 * Scheduled job that triggers {@link HouseKeeper} housekeeping for access points.
 */
public class HouseKeepingJob {

    private HouseKeeper houseKeeper;
    
    private long repeatInterval;
    
    private int maxNumberOfAccessPoints;
    
    public HouseKeepingJob(HouseKeeper houseKeeper, long repeatInterval, int maxNumberOfAccessPoints){
        this.houseKeeper = houseKeeper;
        this.repeatInterval = repeatInterval;
        this.maxNumberOfAccessPoints = maxNumberOfAccessPoints;
    }

	protected void execute() {
		houseKeeper.enqueHouseKeepingForAccessPoints(repeatInterval, maxNumberOfAccessPoints);
	}
}
