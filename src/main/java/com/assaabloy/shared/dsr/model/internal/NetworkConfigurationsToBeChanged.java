package com.assaabloy.shared.dsr.model.internal;

/**
 * Which part of a lock's network configuration a network configuration command changes.
 */
public enum NetworkConfigurationsToBeChanged {
    SSID_ALL
}
