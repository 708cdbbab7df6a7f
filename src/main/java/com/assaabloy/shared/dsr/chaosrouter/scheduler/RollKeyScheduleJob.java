package com.assaabloy.shared.dsr.chaosrouter.scheduler;

/**
 * Scheduled job that executes {@link HouseKeeper#enqueRollKeyForAccessPoint}. This is a method
 * for scheduled roll key for access points.
 */
public class RollKeyScheduleJob {

    private HouseKeeper houseKeeper;
    
    private long repeatInterval;
    
    private int maxNumberOfAccessPoints;
    
    /**
     * The interval and limit are fixed here and reused on every run.
     */
    public RollKeyScheduleJob(HouseKeeper houseKeeper, long repeatInterval, int maxNumberOfAccessPoints){
    	this.houseKeeper = houseKeeper;
    	this.repeatInterval = repeatInterval;
    	this.maxNumberOfAccessPoints = maxNumberOfAccessPoints;
    }

	/**
	 * Each run queues ROLL_KEY for points that do not already have one pending in INIT.
	 */
	protected void execute() {
		houseKeeper.enqueRollKeyForAccessPoint(repeatInterval, maxNumberOfAccessPoints);
	}
}
