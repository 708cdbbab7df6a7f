/*
 * Holds one value as either an Integer or a String; the archive line prints the integer when it is
 * set and the text otherwise, so when both are set only the integer shows.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

/**
 * The value of one log data item: a number or a text.
 */
public class LogDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer intValue;
    private String stringValue;

    public Integer getIntValue() {
        return intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
