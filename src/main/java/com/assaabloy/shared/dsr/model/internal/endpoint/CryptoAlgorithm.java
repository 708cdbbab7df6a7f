/*
 * Names the protections an endpoint parameter set can use. CLEARTEXT is the one for which
 * EndpointParamFactory makes no key.
 */
package com.assaabloy.shared.dsr.model.internal.endpoint;

/**
 * How the traffic between the router and an access point is protected.
 */
public enum CryptoAlgorithm {
    CLEARTEXT,
    AES_CTR_R_3
}
