/*
 * Records a callback target's URL, a random UUID id assigned when it is created, and counters that
 * registerSuccess and registerFailure update.
 */
package com.assaabloy.shared.dsr.model.callback;

import java.util.Date;
import java.util.UUID;

/**
 * A registered callback endpoint and its delivery statistics. A failed delivery marks it FAILING,
 * a successful one brings it back to NORMAL.
 */
public class CallbackEndpoint {

    public enum State {
        NORMAL,
        FAILING
    }

    private String id;
    private String url;
    private State state = State.NORMAL;
    private long successCount;
    private long failureCount;
    private int consecutiveFailures;
    private Date lastSuccess;
    private Date lastFailure;

    /**
     * Leaves id and url null; only the public constructor assigns them.
     */
    protected CallbackEndpoint() {
    }

    public CallbackEndpoint(String url) {
        this.id = UUID.randomUUID().toString();
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }


    public void registerSuccess() {
        successCount++;
        // A success ends the run of failures: three failures and then a success leave failureCount
        // at 3 and consecutiveFailures at 0.
        consecutiveFailures = 0;
        lastSuccess = new Date();
        state = State.NORMAL;
    }

    public void registerFailure() {
        failureCount++;
        consecutiveFailures++;
        lastFailure = new Date();
        state = State.FAILING;
    }
}
