/*
 * Lists the certificate updates for one access point id.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The certificates to load into one access point's radio.
 */
public class RadioCertificateUpdateDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final ArrayList<RadioCertificateUpdateDetail> radioCertificateUpdateList;

    public RadioCertificateUpdateDto(String id, List<RadioCertificateUpdateDetail> radioCertificateUpdateList) {
        super(id);
        // Null becomes an empty list and any other list is copied into an ArrayList, which is
        // serializable where the caller's List might not be.
        this.radioCertificateUpdateList = radioCertificateUpdateList == null
                ? new ArrayList<>() : new ArrayList<>(radioCertificateUpdateList);
    }

    public List<RadioCertificateUpdateDetail> getRadioCertificateUpdateList() {
        return radioCertificateUpdateList;
    }
}
