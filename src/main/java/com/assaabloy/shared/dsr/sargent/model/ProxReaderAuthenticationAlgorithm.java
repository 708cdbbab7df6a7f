/*
 * Constant order must not change, since each ordinal is the value shared with the descriptor
 * table.
 */
package com.assaabloy.shared.dsr.sargent.model;

/**
 * The ordinals match DescriptorEnums.AuthenticationAlgorithm.
 */
public enum ProxReaderAuthenticationAlgorithm {
    PROXREADERAUTHENTICATIONALGORITHM_2K3DES,
    PROXREADERAUTHENTICATIONALGORITHM_3K3DES,
    PROXREADERAUTHENTICATIONALGORITHM_AES
}
