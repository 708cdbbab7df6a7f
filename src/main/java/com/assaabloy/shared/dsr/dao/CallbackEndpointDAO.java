/*
 * Looks up, stores and lists callback endpoints; by its contract, getEndpointFromURL may create
 * and store an endpoint as a side effect.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;

import java.util.List;

/**
 * The registered callback endpoints.
 */
public interface CallbackEndpointDAO {

    /**
     * The endpoint with the URL; one is stored for it when there is none yet.
     */
    CallbackEndpoint getEndpointFromURL(String url);

    void saveOrUpdate(CallbackEndpoint callbackEndpoint);

    List<CallbackEndpoint> getAllAsList();
}
