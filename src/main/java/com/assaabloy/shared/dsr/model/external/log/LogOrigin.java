/*
 * Names the source of a log entry as a kind plus an id, and LogEntry.toString prints both after
 * "from". Either may be null, and nothing here checks that the two agree.
 */
package com.assaabloy.shared.dsr.model.external.log;

/**
 * Where a log entry comes from: the kind of origin and its id, such as an access point id.
 */
public class LogOrigin {

    private String originId;
    private LogOriginType logOriginType;

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public LogOriginType getLogOriginType() {
        return logOriginType;
    }

    public void setLogOriginType(LogOriginType logOriginType) {
        this.logOriginType = logOriginType;
    }
}
