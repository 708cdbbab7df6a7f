/*
 * Rotates the communication key of one access point's endpoint through a DoorAgent, then sets or
 * clears AES on its radio. Endpoint state is read from and saved through CommunicationEndpointDAO,
 * which must be set through its setter before the first call. The private overload does one
 * attempt: it sends the next endpoint parameter to the device, rotates the stored parameters to a
 * freshly generated set, and saves them. The public method retries that attempt and then always
 * runs the AES step whenever an endpoint exists, whether or not rotation succeeded.
 */
package com.assaabloy.shared.dsr.chaosrouter.scheduler;

import com.assaabloy.shared.dsr.dao.CommunicationEndpointDAO;
import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.model.internal.endpoint.CommunicationEndpoint;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParamFactory;
import com.assaabloy.shared.dsr.modules.DoorAgent;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyRoller {

    private static final Logger LOGGER = LogManager.getLogger(HouseKeeperImpl.class);

    private CommunicationEndpointDAO communicationEndpointDAO;
    
    /**
     * Generates the replacement endpoint parameter on each rotation, using random numbers from
     * RandomNumberFactoryImpl.
     */
    private EndpointParamFactory endpointParamFactory = new EndpointParamFactory(new RandomNumberFactoryImpl());

    public void rollKeyForAccessPoint(DoorAgent doorAgent, String accessPointId) {

        CommunicationEndpoint accessPointEndpoint = communicationEndpointDAO.getAccessPointEndpoint(accessPointId);

        // Rolling key for AP
        boolean success = false;
        int rollKeyRetries = 0;
        int rollKeyMaxRetries = 3;
        // With a post-increment and a limit of 3, the counter passes the check at 0, 1 and 2, so
        // there are at most three attempts. No attempt is made when the endpoint is null, AES is
        // off or the current key has not expired. The loop stops as soon as one attempt returns
        // true.
        while (!success && rollKeyRetries++ < rollKeyMaxRetries
                && accessPointEndpoint != null && accessPointEndpoint.isAesEnabled()
                && accessPointEndpoint.currentKeyExpired()) {
            success = rollKeyForAccessPoint(doorAgent, accessPointId, accessPointEndpoint);
        }

        // Applying AES
        if(accessPointEndpoint != null) {
            try {
                EndpointParam currentEndpointParam = accessPointEndpoint.getCurrentEndpointParam();
                EndpointParam prvsEndPoint = accessPointEndpoint.getPreviousEndpointParam();

                if (!accessPointEndpoint.isAesEnabled()) {
                    // With AES disabled, the radio is cleared, and the endpoint saved, only when
                    // the previous parameter used AES_CTR_R_3; otherwise nothing is sent.
                    if(prvsEndPoint != null && prvsEndPoint.getCryptoAlgorithm() == CryptoAlgorithm.AES_CTR_R_3){
                        LOGGER.debug("clearing RADIO_AES for access point: " + accessPointId);
                        doorAgent.applyAESOnRadio(currentEndpointParam, false, prvsEndPoint);
                        communicationEndpointDAO.saveOrUpdate(accessPointEndpoint);
                    }
                } else {
                    LOGGER.debug("Setting RADIO_AES key for access point: " + accessPointId);
                    // With AES enabled, the radio is given both the current and the previous
                    // parameter, and the endpoint is not saved on this path.
                    doorAgent.applyAESOnRadio(currentEndpointParam, true, prvsEndPoint);
                }
            } catch (AccessPointIsBusyException | UnsupportedOperationException | KeyChangeFailureException e) {
                LOGGER.warn("Clear text Key rotation failure for access point: " + accessPointId, e);
            }
        }

    }

    /**
     * Returns false only for KeyChangeFailureException; any other exception propagates and ends
     * the retry loop.
     */
    private boolean rollKeyForAccessPoint(DoorAgent doorAgent, String accessPointId, CommunicationEndpoint accessPointEndpoint) {
        try {
            LOGGER.debug("Rotating key for access point: " + accessPointId);
            // The device receives the next parameter before the stored parameters are rotated; if
            // that update fails, the rotation and the save are both skipped.
            updateEndPointParam(doorAgent, accessPointId);
            // The new parameter keeps the current algorithm, key lifespan and AES setting.
            accessPointEndpoint.rotateEndpointParams(endpointParamFactory.generateEndpointParamFor(accessPointEndpoint.getCurrentEndpointParam().getCryptoAlgorithm(),
                    accessPointEndpoint.getCurrentEndpointParam().getKeyLifespan(), accessPointEndpoint.isAesEnabled()));
            communicationEndpointDAO.saveOrUpdate(accessPointEndpoint);
        } catch (KeyChangeFailureException e) {
            LOGGER.warn("Key rotation failure for access point: " + accessPointId, e);
            return false;
        }
        return true;
    }

    private void updateEndPointParam(DoorAgent doorAgent, String accessPointId) throws KeyChangeFailureException {
        // Fetches the endpoint from the DAO again instead of using the caller's object, and saves
        // that object after the device update.
        CommunicationEndpoint accessPointEndpoint = communicationEndpointDAO.getAccessPointEndpoint(accessPointId);

        EndpointParam nextEndpointParam = accessPointEndpoint.getNextEndpointParam();
        doorAgent.updateEndpointParams(nextEndpointParam);

        communicationEndpointDAO.saveOrUpdate(accessPointEndpoint);

    }

    public void setCommunicationEndpointDAO(CommunicationEndpointDAO communicationEndpointDAO) {
        this.communicationEndpointDAO = communicationEndpointDAO;
    }
}
