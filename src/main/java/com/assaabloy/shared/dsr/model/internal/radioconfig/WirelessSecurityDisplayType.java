/*
 * Two wireless security display types, both enterprise PEAP.
 */
package com.assaabloy.shared.dsr.model.internal.radioconfig;

public enum WirelessSecurityDisplayType {
    WPA_ENTERPRISE_PEAP,
    WPA_2_ENTERPRISE_PEAP
}
