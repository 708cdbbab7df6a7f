/*
 * Carries a battery search in and its readings back out. The access point ids and the two times
 * are fixed at construction, and the readings are set afterwards with setResults, which stores
 * whatever list it is given.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A search for the battery readings of some access points between two times, and its result.
 */
public class BatteryInternalSearchBean {

    private final List<String> accessPointIds;
    private final Date startTimeStamp;
    private final Date endTimeStamp;
    /**
     * Empty rather than null until setResults is called, so a search that never sets results reads
     * as having no readings.
     */
    private List<BatteryDto> results = new ArrayList<>();

    public BatteryInternalSearchBean(List<String> accessPointIds, Date startTimeStamp, Date endTimeStamp) {
        this.accessPointIds = accessPointIds;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
    }

    public List<String> getAccessPointIds() {
        return accessPointIds;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    public List<BatteryDto> getResults() {
        return results;
    }

    public void setResults(List<BatteryDto> results) {
        this.results = results;
    }
}
