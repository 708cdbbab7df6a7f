/*
 * Looks up callback endpoints by URL, records a success or failure against the endpoint a URL
 * identifies, and lists every endpoint URL.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;

import java.util.List;

/**
 * Callback endpoint service to process callback statistics
 */
public interface CallbackEndpointService {

  public CallbackEndpoint getEndpointFromURL(String url);

  public void registerSuccess(String url);

  public void registerFailure(String url);

  public List<String> getAllEndpointUrls();
}
