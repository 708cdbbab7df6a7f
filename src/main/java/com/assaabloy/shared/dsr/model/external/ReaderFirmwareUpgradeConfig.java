/*
 * Holds the ordered steps of a reader firmware upgrade in two Serializable levels: the config
 * holds a ReaderFirmwareUpgradeExecutions, which holds the list of ReaderFirmwareUpgradeExecution
 * steps. The outer reference starts null and must be set before any step can be reached.
 */
package com.assaabloy.shared.dsr.model.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a reader firmware upgrade is carried out: its steps, in order.
 */
public class ReaderFirmwareUpgradeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReaderFirmwareUpgradeExecutions readerFirmwareUpgradeExecutions;

    public ReaderFirmwareUpgradeExecutions getReaderFirmwareUpgradeExecutions() {
        return readerFirmwareUpgradeExecutions;
    }

    public void setReaderFirmwareUpgradeExecutions(ReaderFirmwareUpgradeExecutions readerFirmwareUpgradeExecutions) {
        this.readerFirmwareUpgradeExecutions = readerFirmwareUpgradeExecutions;
    }

    /**
     * The list of steps. The list is live: steps are added to it directly.
     */
    public static class ReaderFirmwareUpgradeExecutions implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Final and created together with its holder, so the getter never returns null, and
         * ArrayList keeps the steps in the order they were added.
         */
        private final List<ReaderFirmwareUpgradeExecution> readerFirmwareUpgradeExecution = new ArrayList<>();

        public List<ReaderFirmwareUpgradeExecution> getReaderFirmwareUpgradeExecution() {
            return readerFirmwareUpgradeExecution;
        }
    }
}
