/*
 * Pairs a certificate file with its alias in the radio; it has no BaseDto id and implements
 * Serializable directly, which it needs as an element of RadioCertificateUpdateDto's list.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.io.Serializable;

/**
 * One certificate file to load into an access point's radio, and the alias it gets there.
 */
public class RadioCertificateUpdateDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String certificateFile;
    private final String aliasInRadio;

    public RadioCertificateUpdateDetail(String certificateFile, String aliasInRadio) {
        this.certificateFile = certificateFile;
        this.aliasInRadio = aliasInRadio;
    }

    public String getCertificateFile() {
        return certificateFile;
    }

    public String getAliasInRadio() {
        return aliasInRadio;
    }

    /** Shown in the log line of a certificate update request. */
    @Override
    public String toString() {
        // Example: file ca.pem with alias root prints certificateFile=ca.pem aliasInRadio=root; a
        // null field prints as null.
        return "certificateFile=" + certificateFile + " aliasInRadio=" + aliasInRadio;
    }
}
