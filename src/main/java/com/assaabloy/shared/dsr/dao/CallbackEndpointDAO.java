package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;

import java.util.List;

/**
 * The registered callback endpoints.
 */
public interface CallbackEndpointDAO {

    /**
     * The endpoint with the URL, or null.
     */
    CallbackEndpoint getEndpointFromURL(String url);

    void saveOrUpdate(CallbackEndpoint callbackEndpoint);

    List<CallbackEndpoint> getAllAsList();
}
