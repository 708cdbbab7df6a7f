/*
 * Codes run upward from 0 for the first constant, so inserting or reordering constants changes
 * every code after that point.
 */
package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Lock alarm ids. The ordinal of each constant is its alarm code.
 */
public enum AlarmID {
    ALARMID_DOOROPEN,
    ALARMID_DOORCLOSE,
    ALARMID_DOOREXIT,
    ALARMID_TAMPERALARM,
    ALARMID_TAMPERRESTORE,
    ALARMID_HARDWAREFAILURE
}
