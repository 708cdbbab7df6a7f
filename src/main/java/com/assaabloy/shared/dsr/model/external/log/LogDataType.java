/*
 * Holds one log data value that is either a number or a text; toString prefers the number.
 */
package com.assaabloy.shared.dsr.model.external.log;

/**
 * The value of one log data item: a number or a text.
 */
public class LogDataType {

    private Integer intValue;
    private String stringValue;

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        // The number wins when both are set, e.g. intValue 5 and stringValue "x" give "5"; with
        // neither set the result is null.
        return intValue != null ? String.valueOf(intValue) : stringValue;
    }
}
