package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.dao.CommunicationEndpointDAO;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.modules.CommunicationEndpointInterface;

import org.springframework.transaction.annotation.Transactional;

/**
 * Communication endpoint interface implementation provided to the vendor AL modules.
 */
public class CommunicationEndpointInterfaceImpl implements CommunicationEndpointInterface {

  /** DAO where to fetch the endpoints from */
  private CommunicationEndpointDAO communicationEndpointDAO;

  /**
   * Get the communication endpoint for the specific access point id. If no endpoint is found
   * CLEARTEXT will be used as default.
   *
   * @param accessPointId the access points id in middleware
   *
   * @return an endpoint param
   */
  @Override
  @Transactional(readOnly = true)
  public EndpointParam getCommunicationEndpoint(String accessPointId) {
    // A missing endpoint gives the CLEARTEXT default instead of null.
    CommunicationEndpoint accessPointEndpoint =
        communicationEndpointDAO.getAccessPointEndpoint(accessPointId);
    if (accessPointEndpoint == null) {
      return createDefaultEndpointParam();
    }
    // The AES flag is kept on the endpoint rather than on its param, so it is copied onto the
    // current param before that param is returned.
    final EndpointParam endPoint = accessPointEndpoint.getCurrentEndpointParam();
    endPoint.setAesEnabled(accessPointEndpoint.isAesEnabled());
    return endPoint;
  }

  /**
   * Used to inject the DAO
   *
   * @param communicationEndpointDAO the injected DAO instance to fetch the endpoints from
   *
   */
  public void setCommunicationEndpointDAO(CommunicationEndpointDAO communicationEndpointDAO) {
    this.communicationEndpointDAO = communicationEndpointDAO;
  }

  /**
   * Creates a default endpoint param, that uses CLEARTEXT as default.
   * 
   * @return An endpoint param
   * 
   */
  public static EndpointParam createDefaultEndpointParam() {
    // Builds a new param on each call, so callers can change the result without affecting each
    // other.
    return new EndpointParam(CryptoAlgorithm.CLEARTEXT);
  }

  /**
   * Get the communication endpoint for the reader with the supplied id from a previous state
   * (configuration). Returns the default endpoint, see {@link CommunicationEndpointInterfaceImpl}
   * method createDefaultEndpointParam(), if no previous endpoint is found
   *
   * @param middlewareDoorId the access points id
   *
   * @return endpoint param
   */
  @Override
  @Transactional(readOnly = true)
  public EndpointParam getCommunicationPreviousEndpoint(String middlewareDoorId) {
    // Unlike getCommunicationEndpoint, the param is returned here without setting the AES flag.
    CommunicationEndpoint accessPointEndpoint =
        communicationEndpointDAO.getAccessPointEndpoint(middlewareDoorId);

    if (accessPointEndpoint == null) {
      return createDefaultEndpointParam();
    }

    // Falls back to CLEARTEXT in two cases: no endpoint at all, or an endpoint with no previous
    // param.
    return accessPointEndpoint.getPreviousEndpointParam() != null
        ? accessPointEndpoint.getPreviousEndpointParam()
        : createDefaultEndpointParam();
  }

}
