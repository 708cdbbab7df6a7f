/*
 * An immutable pair of a numeric and a text value; either may be null, and Credential decides
 * which one to read.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * The value of a credential, held as a number (card numbers) or as text (PINs, track data, PIV
 * numbers).
 */
public class CredentialValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long intValue;
    private String stringValue;

    /**
     * Leaves both values null.
     */
    protected CredentialValue() {
    }

    public CredentialValue(Long intValue, String stringValue) {
        this.intValue = intValue;
        this.stringValue = stringValue;
    }

    public Long getIntValue() {
        return intValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
