/*
 * Holds the prox tunnel mode constant; getMode always returns PASS_THROUGH, and the private
 * constructor prevents instances.
 */
package com.assaabloy.shared.dsr.hid;

/**
 * The mode in which an access point opens the tunnel to its external prox reader.
 */
public final class ProxTunnelModeSettings {

    /** The reader's traffic is passed through the tunnel unchanged. */
    public static final int PASS_THROUGH = 0;

    private ProxTunnelModeSettings() {
    }

    public static int getMode() {
        return PASS_THROUGH;
    }
}
