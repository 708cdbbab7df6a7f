package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.dao.CallbackEndpointDAO;
import com.assaabloy.shared.dsr.model.callback.CallbackEndpoint;

import java.util.LinkedList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Callback endpoint service implementation
 */
public class CallbackEndpointServiceImpl implements CallbackEndpointService {

  /**
   * Package-private and set only by the constructor.
   */
  CallbackEndpointDAO callbackEndpointDAO;

  /**
   * Constructor of the callback endpoint service implementation
   * 
   * @param callbackEndpointDAO DAO used for updating and fetching the callback
   *
   */
  public CallbackEndpointServiceImpl(CallbackEndpointDAO callbackEndpointDAO) {
    this.callbackEndpointDAO = callbackEndpointDAO;
  }

  /**
   * Get callback endpoint from url
   * 
   * @param url query string param to find the endpoint
   * @return callback endpoint
   * 
   */
  @Override
  @Transactional(readOnly = true)
  public CallbackEndpoint getEndpointFromURL(String url) {
    return callbackEndpointDAO.getEndpointFromURL(url);
  }

  /**
   * Register success in the repository
   * 
   * @param url callback url uniquely identifying the callback
   * 
   */
  @Override
  @Transactional
  public void registerSuccess(String url) {
    // Fetch, update and save run in one transaction, so the updated success statistic is stored
    // together with the read it was based on.
    CallbackEndpoint endpointFromURL = callbackEndpointDAO.getEndpointFromURL(url);
    endpointFromURL.registerSuccess();

    callbackEndpointDAO.saveOrUpdate(endpointFromURL);
  }

  /**
   * Register failure in the repository
   * 
   * @param url callback url uniquely identifying the callback
   * 
   */
  @Override
  @Transactional
  public void registerFailure(String url) {
    // Same read, update and save sequence as registerSuccess, recording a failure instead.
    CallbackEndpoint endpointFromURL = callbackEndpointDAO.getEndpointFromURL(url);
    endpointFromURL.registerFailure();

    callbackEndpointDAO.saveOrUpdate(endpointFromURL);
  }

  /**
   * Get all callback urls
   * 
   * @return callback endpoint urls
   * 
   */
  @Override
  @Transactional(readOnly = true)
  public List<String> getAllEndpointUrls() {
    // URLs keep the order the DAO returns. The result is an empty list when no endpoints are
    // stored.
    List<CallbackEndpoint> callbackEndpoints = callbackEndpointDAO.getAllAsList();
    
    List<String> urls = new LinkedList<String>();
    
    for(CallbackEndpoint callbackEndpoint : callbackEndpoints) {
      urls.add(callbackEndpoint.getUrl());
    }
    
    return urls;
  }
}
