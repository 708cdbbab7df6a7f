/*
 * Lists the credential formats: a PIN, magnetic track data, and several proximity, proprietary and
 * PIV card formats.
 */
package com.assaabloy.shared.dsr.model.internal;

public enum CredentialFormat {
    PIN_CODE,
    MAGNETIC_TRACK_2,
    PROX_RAW,
    PROX_H_10301,
    PROX_H_10302,
    PROX_H_10304,
    HID_33_BIT_PROPRIETARY,
    HID_34_BIT_PROPRIETARY,
    CORPORATE_1000,
    CORPORATE_1000_48,
    U_1000_56,
    PIV_40_BCD_MSB,
    PIV_64_BCD_MSB,
    PIV_75,
    PIV_128_BCD_MSB,
    PIV_200_BCD_MSB
}
