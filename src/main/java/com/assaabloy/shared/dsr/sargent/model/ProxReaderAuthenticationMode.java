/*
 * Declaration order carries meaning; a new constant goes only at the end.
 */
package com.assaabloy.shared.dsr.sargent.model;

/**
 * The ordinals match DescriptorEnums.AuthenticationMode.
 */
public enum ProxReaderAuthenticationMode {
    PROXREADERAUTHENTICATIONMODE_NATIVE,
    PROXREADERAUTHENTICATIONMODE_ISO
}
