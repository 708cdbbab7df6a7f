/*
 * Records one certificate update for a door's radio. createRadioCertificateUpdate copies the
 * door's id along with the file, alias and status, and stamps lastUpdated with the current time;
 * afterwards only status and lastUpdated can change. Equality and hash code use the access point
 * id and alias alone, so a set of updates holds one per alias per door, and a new update for an
 * alias equals the earlier one.
 */
package com.assaabloy.shared.dsr.model.internal.radiocertupdate;

import com.assaabloy.shared.dsr.model.internal.Door;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A certificate to be put in an access point's radio under an alias, and how far that update got.
 * A door holds one update per alias, so two updates are equal when they are for the same access
 * point and alias.
 */
public class RadioCertificateUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String accessPointId;
    private String certificateFile;
    private String radioCertificateAlias;
    private RadioCertificateUpdateStatus certificateUpdateStatus;
    private Date lastUpdated;

    protected RadioCertificateUpdate() {
    }

    public static RadioCertificateUpdate createRadioCertificateUpdate(Door door, String certificateFile,
            String radioCertificateAlias, RadioCertificateUpdateStatus status) {
        // Fields are set directly on a no-argument instance; a null door throws
        // NullPointerException when its id is read.
        RadioCertificateUpdate update = new RadioCertificateUpdate();
        update.accessPointId = door.getId();
        update.certificateFile = certificateFile;
        update.radioCertificateAlias = radioCertificateAlias;
        update.certificateUpdateStatus = status;
        update.lastUpdated = new Date();
        return update;
    }

    public String getRadioCertificateAlias() {
        return radioCertificateAlias;
    }

    public void setCertificateUpdateStatus(RadioCertificateUpdateStatus certificateUpdateStatus) {
        this.certificateUpdateStatus = certificateUpdateStatus;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RadioCertificateUpdate)) {
            return false;
        }
        RadioCertificateUpdate other = (RadioCertificateUpdate) o;
        // Status, file, id and lastUpdated take no part, so an INITIATED and a SUCCESS update for
        // the same door and alias are equal.
        return Objects.equals(accessPointId, other.accessPointId)
                && Objects.equals(radioCertificateAlias, other.radioCertificateAlias);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal updates always hash alike.
        return Objects.hash(accessPointId, radioCertificateAlias);
    }
}
