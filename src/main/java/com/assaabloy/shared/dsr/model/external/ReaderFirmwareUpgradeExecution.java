/*
 * Serializable bean naming one firmware file; the name is null until set and is stored as given,
 * with no check that such a file exists.
 */
package com.assaabloy.shared.dsr.model.external;

import java.io.Serializable;

/**
 * One step of a reader firmware upgrade: a firmware file to load into the reader.
 */
public class ReaderFirmwareUpgradeExecution implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
