/*
 * Three plain constants whose order must stay aligned with
 * DescriptorEnums.AuthenticationAlgorithm, so a conversion by ordinal keeps the same algorithm.
 */
package com.assaabloy.shared.dsr.model.external.common;

/**
 * Authentication algorithms as a profile descriptor gives them. The ordinals match
 * DescriptorEnums.AuthenticationAlgorithm.
 */
public enum ProxReaderAuthenticationAlgorithm {
    PROXREADERAUTHENTICATIONALGORITHM_2K3DES,
    PROXREADERAUTHENTICATIONALGORITHM_3K3DES,
    PROXREADERAUTHENTICATIONALGORITHM_AES
}
