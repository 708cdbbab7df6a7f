/*
 * Two origin types; value() returns name(), and the archive line writes the type by the same name.
 */
package com.assaabloy.shared.dsr.model.internal.log;

/**
 * Who a log entry comes from: an access point, or the middleware (the router itself).
 * {@link #value()} is the name shared with the external log model.
 */
public enum LogOriginType {
    ACCESSPOINT,
    MIDDLEWARE;

    public String value() {
        return name();
    }
}
