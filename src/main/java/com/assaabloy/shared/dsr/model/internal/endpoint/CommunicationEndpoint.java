/*
 * Keeps three generations of endpoint parameters for one access point and moves them along.
 * updateEndpointParams replaces current and next, and rotateEndpointParams shifts next into
 * current. Both copy the new current parameters' AES flag and restart the key clock that
 * currentKeyExpired measures against the current key's lifespan.
 */
package com.assaabloy.shared.dsr.model.internal.endpoint;

import java.util.Date;

/**
 * The communication parameters the router keeps for one access point: the ones in use (current),
 * the ones used before (previous) and the ones to roll to (next), whether AES is on, and since
 * when the current key is in use.
 */
public class CommunicationEndpoint {

    private Long id;
    private String accessPointId;
    private EndpointParam currentEndpointParam;
    private EndpointParam previousEndpointParam;
    private EndpointParam nextEndpointParam;
    private boolean aesEnabled;
    private Date currentKeySince;

    protected CommunicationEndpoint() {
    }

    public CommunicationEndpoint(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Sets new current and next parameters, in use since the given time; the parameters in use
     * so far become the previous ones. AES is on as the new current parameters say.
     */
    public void updateEndpointParams(EndpointParam current, EndpointParam next, Date since) {
        // A null current is not moved into previous, so updating from an empty state keeps
        // whatever previous held. With current A, calling update(B, C, t) leaves previous A,
        // current B and next C.
        if (currentEndpointParam != null) {
            previousEndpointParam = currentEndpointParam;
        }
        currentEndpointParam = current;
        nextEndpointParam = next;
        // Copies the flag at this moment. A later setAesEnabled on the parameter object does not
        // change this endpoint's flag until the next update or rotation.
        aesEnabled = current != null && current.isAesEnabled();
        currentKeySince = since;
    }

    /**
     * Moves on to the next parameters, which are in use from now on: current becomes previous,
     * next becomes current, and the given parameters become next.
     */
    public void rotateEndpointParams(EndpointParam newNextEndpointParam) {
        // Unlike updateEndpointParams, this shifts even a null current into previous, and a null
        // next leaves current null with AES off.
        previousEndpointParam = currentEndpointParam;
        currentEndpointParam = nextEndpointParam;
        nextEndpointParam = newNextEndpointParam;
        aesEnabled = currentEndpointParam != null && currentEndpointParam.isAesEnabled();
        // The key clock restarts at the rotation time, not at the time the next parameters were
        // made.
        currentKeySince = new Date();
    }

    /**
     * True when the current key has been in use longer than its lifespan.
     */
    public boolean currentKeyExpired() {
        // Missing parameters, a lifespan of 0 or less, or an unknown start time all count as never
        // expiring.
        if (currentEndpointParam == null || currentEndpointParam.getKeyLifespan() <= 0 || currentKeySince == null) {
            return false;
        }
        // The test is strict. With the key in use since 1000 ms and a lifespan of 500 ms, it is
        // expired at 1501 ms but not at 1500 ms.
        return currentKeySince.getTime() + currentEndpointParam.getKeyLifespan() < System.currentTimeMillis();
    }

    public EndpointParam getCurrentEndpointParam() {
        return currentEndpointParam;
    }

    public EndpointParam getPreviousEndpointParam() {
        return previousEndpointParam;
    }

    public EndpointParam getNextEndpointParam() {
        return nextEndpointParam;
    }

    public boolean isAesEnabled() {
        return aesEnabled;
    }
}
