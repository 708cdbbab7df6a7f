/*
 * Pairs an origin id with its type. The two static factories set both, while the public
 * no-argument constructor leaves the id null and the type MIDDLEWARE from the field's initialiser.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

/**
 * Where a log entry comes from. A new origin without arguments is the middleware itself.
 */
public class LogOrigin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originId;
    /**
     * The default set here is what makes a no-argument origin a middleware one; the private
     * constructor overwrites it with the type it is given.
     */
    private LogOriginType logOriginType = LogOriginType.MIDDLEWARE;

    public LogOrigin() {
    }

    private LogOrigin(String originId, LogOriginType logOriginType) {
        this.originId = originId;
        this.logOriginType = logOriginType;
    }

    public static LogOrigin accessPointOrigin(String accessPointId) {
        return new LogOrigin(accessPointId, LogOriginType.ACCESSPOINT);
    }

    public static LogOrigin middleWareOrigin(String originId) {
        return new LogOrigin(originId, LogOriginType.MIDDLEWARE);
    }

    public String getOriginId() {
        return originId;
    }

    public LogOriginType getLogOriginType() {
        return logOriginType;
    }
}
