/*
 * Bundles one access point with the authorizations and access point modes that belong to it, so
 * all three travel as one value. The constructor stores the references it is given and the getters
 * return those same objects, so the lists are shared with whoever built the detail.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;

import java.util.List;

/**
 * An access point with the authorizations and access point modes stored for it.
 */
public class AccessPointDetail {

    private final Door accessPoint;
    private final List<Authorization> authorizations;
    private final List<AccessPointMode> accessPointModes;

    /**
     * No argument is checked, so a null passed here comes back as null from the matching getter.
     */
    public AccessPointDetail(Door accessPoint, List<Authorization> authorizations, List<AccessPointMode> accessPointModes) {
        this.accessPoint = accessPoint;
        this.authorizations = authorizations;
        this.accessPointModes = accessPointModes;
    }

    public Door getAccessPoint() {
        return accessPoint;
    }

    public List<Authorization> getAuthorizations() {
        return authorizations;
    }

    public List<AccessPointMode> getAccessPointModes() {
        return accessPointModes;
    }
}
