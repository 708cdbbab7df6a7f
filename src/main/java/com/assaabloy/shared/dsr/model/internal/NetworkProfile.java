/*
 * Holds a wireless network profile as values set once through the public constructor; the
 * protected no-argument constructor leaves every reference null and both flags false. Getters
 * expose the SSID, security type and both authentication flags, while profileName has no getter
 * here.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.radioconfig.WirelessSecurityDisplayType;

import java.io.Serializable;

/**
 * A named wireless network configuration that locks can be given: the network's SSID, its security
 * type and how the lock authenticates the server and itself.
 */
public class NetworkProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String profileName;
    private String ssid;
    private WirelessSecurityDisplayType securityType;
    private boolean validateServerCert;
    private boolean useAnonIdentity;

    protected NetworkProfile() {
    }

    public NetworkProfile(String profileName, String ssid, WirelessSecurityDisplayType securityType,
            boolean validateServerCert, boolean useAnonIdentity) {
        this.profileName = profileName;
        this.ssid = ssid;
        this.securityType = securityType;
        this.validateServerCert = validateServerCert;
        this.useAnonIdentity = useAnonIdentity;
    }

    public String getSsid() {
        return ssid;
    }

    public WirelessSecurityDisplayType getSecurityType() {
        return securityType;
    }

    public boolean isValidateServerCert() {
        return validateServerCert;
    }

    public boolean isUseAnonIdentity() {
        return useAnonIdentity;
    }
}
