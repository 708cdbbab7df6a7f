/*
 * Unchecked exception that carries the DPAC upgrade outcome as three booleans, fixed at
 * construction and read back through getters, so a handler can act on how far the upgrade got
 * without parsing the message.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Ends a DPAC radio firmware upgrade and tells how far it got: whether the DPAC firmware was
 * sent, whether the access point now reports the expected version, and whether the upgrade
 * included the controller firmware.
 */
public class DpacFirmwareUpgradeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean dpacFirmwareSent;
    private final boolean dpacFirmwareMatched;
    private final boolean controllerFwUpgrade;

    /**
     * The booleans come in the order sent, matched, controller upgrade; because all share one
     * type, a swapped pair still compiles.
     */
    public DpacFirmwareUpgradeException(String message, boolean dpacFirmwareSent, boolean dpacFirmwareMatched,
            boolean controllerFwUpgrade) {
        super(message);
        this.dpacFirmwareSent = dpacFirmwareSent;
        this.dpacFirmwareMatched = dpacFirmwareMatched;
        this.controllerFwUpgrade = controllerFwUpgrade;
    }

    public boolean isDpacFirmwareSent() {
        return dpacFirmwareSent;
    }

    public boolean isDpacFirmwareMatched() {
        return dpacFirmwareMatched;
    }

    public boolean isControllerFwUpgrade() {
        return controllerFwUpgrade;
    }
}
