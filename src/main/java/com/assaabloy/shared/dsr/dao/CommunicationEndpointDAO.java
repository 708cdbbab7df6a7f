/*
 * Persists one communication endpoint per access point. The endpoint can be read by access point
 * id, replaced as a whole through updateAccessPointEndpoint, or saved, deleted and cleared
 * directly. The update takes the Door itself, while the lookup takes only its id.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;

import java.util.Date;

/**
 * Storage of the communication endpoint (current, previous and next key parameters) of each
 * access point.
 */
public interface CommunicationEndpointDAO {

    /**
     * The endpoint of the access point, or null when it has none.
     */
    CommunicationEndpoint getAccessPointEndpoint(String accessPointId);

    /**
     * Creates or replaces the endpoint of the access point with the given current and next
     * parameters, the current ones taking effect at the given date.
     */
    void updateAccessPointEndpoint(Door accessPoint, EndpointParam endpointParam, EndpointParam nextEndpointParam, Date date);

    void saveOrUpdate(CommunicationEndpoint communicationEndpoint);

    void delete(CommunicationEndpoint communicationEndpoint);

    /**
     * Deletes the endpoints of every access point at once; after that, the lookup returns null for
     * any id.
     */
    void deleteAllCommunicationEndpoint();
}
