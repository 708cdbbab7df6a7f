/*
 * Constant order must not change, since ordinals are the values that are exchanged.
 */
package com.assaabloy.shared.dsr.sargent.model;

/**
 * The ordinals match DescriptorEnums.DiversificationAlgorithm.
 */
public enum ProxReaderDiversificationAlgorithm {
    PROXREADERDIVERSIFICATIONALGORITHM_NONE,
    PROXREADERDIVERSIFICATIONALGORITHM_AES128
}
