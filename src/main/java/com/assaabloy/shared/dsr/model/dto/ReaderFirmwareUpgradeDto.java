/*
 * Pairs a reader's firmware info with its upgrade config, taking the access point id from the info
 * as the DTO id.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;

/**
 * A firmware upgrade of the reader attached to one access point.
 */
public class ReaderFirmwareUpgradeDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final ReaderFirmwareInfo readerFirmwareInfo;
    private final ReaderFirmwareUpgradeConfig readerFirmwareUpgradeConfig;

    public ReaderFirmwareUpgradeDto(ReaderFirmwareInfo readerFirmwareInfo, ReaderFirmwareUpgradeConfig readerFirmwareUpgradeConfig) {
        // A null info throws NullPointerException here, and the command always targets the access
        // point that the info names.
        super(readerFirmwareInfo.getAccessPointId());
        this.readerFirmwareInfo = readerFirmwareInfo;
        this.readerFirmwareUpgradeConfig = readerFirmwareUpgradeConfig;
    }

    public ReaderFirmwareInfo getReaderFirmwareInfo() {
        return readerFirmwareInfo;
    }

    public ReaderFirmwareUpgradeConfig getReaderFirmwareUpgradeConfig() {
        return readerFirmwareUpgradeConfig;
    }
}
