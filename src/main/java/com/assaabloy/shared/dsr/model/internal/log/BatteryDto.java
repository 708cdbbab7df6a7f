/*
 * Immutable holder for one battery reading, the voltage as text and its time as a Date. The Date
 * is stored and returned as given, so changing it elsewhere changes the reading.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;
import java.util.Date;

/**
 * One battery reading of an access point: the voltage and when it was taken.
 */
public class BatteryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String voltage;
    private final Date timestamp;

    public BatteryDto(String voltage, Date timestamp) {
        this.voltage = voltage;
        this.timestamp = timestamp;
    }

    public String getVoltage() {
        return voltage;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
