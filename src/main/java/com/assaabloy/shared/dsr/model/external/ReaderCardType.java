/*
 * Two plain constants with no data attached.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * The mobile credential a reader is set up for: DESFire, or SEOS.
 */
public enum ReaderCardType {
    DES_FIRE_MOBILE,
    SEOS
}
