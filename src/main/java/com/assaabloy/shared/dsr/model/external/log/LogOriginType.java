/*
 * Tells whether an entry came from an access point or from the middleware. value() and fromValue()
 * convert to and from the exact constant name; unknown or null text throws
 * IllegalArgumentException.
 */
package com.assaabloy.shared.dsr.model.external.log;

/**
 * Who a log entry comes from: an access point, or the middleware. Values are the constant names, the same as the internal log model's.
 */
public enum LogOriginType {
    ACCESSPOINT,
    MIDDLEWARE;

    public String value() {
        return name();
    }

    public static LogOriginType fromValue(String value) {
        for (LogOriginType candidate : values()) {
            if (candidate.value().equals(value)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
