/*
 * The two states an update can hold: INITIATED or SUCCESS.
 */
package com.assaabloy.shared.dsr.model.internal.radiocertupdate;

public enum RadioCertificateUpdateStatus {
    INITIATED,
    SUCCESS
}
