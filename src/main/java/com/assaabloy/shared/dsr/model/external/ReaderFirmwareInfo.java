/*
 * Serializable bean carrying one access point id, null until set; the fixed serialVersionUID keeps
 * serialized forms compatible while the fields stay the same.
 */
package com.assaabloy.shared.dsr.model.external;

import java.io.Serializable;

/**
 * Names the access point whose reader is to be upgraded.
 */
public class ReaderFirmwareInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessPointId;

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }
}
