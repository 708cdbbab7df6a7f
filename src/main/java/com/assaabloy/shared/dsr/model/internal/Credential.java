/*
 * An immutable credential of a user: ordinal, format, value and optional facility code. Two
 * helpers read the CredentialValue as text or as a number, each falling back to the other form.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * A credential of a user: its format (card technology or PIN), its value and, for card formats
 * that have one, the facility code. The ordinal numbers the user's credentials from 1.
 */
public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer ordinal;
    private CredentialFormat format;
    private CredentialValue value;
    private Integer facilityCode;

    protected Credential() {
    }

    public Credential(Integer ordinal, CredentialFormat format, CredentialValue value, Integer facilityCode) {
        this.ordinal = ordinal;
        this.format = format;
        this.value = value;
        this.facilityCode = facilityCode;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public CredentialFormat getFormat() {
        return format;
    }

    public CredentialValue getValue() {
        return value;
    }

    public Integer getFacilityCode() {
        return facilityCode;
    }

    /**
     * The value as text: the string value, or else the numeric value written out.
     */
    public String getCredentialValueAsString() {
        // A null value gives null. The string form wins when both are set, e.g. int 1234 and
        // string "0042" give "0042", and with neither set the result is null.
        if (value == null) {
            return null;
        }
        if (value.getStringValue() != null) {
            return value.getStringValue();
        }
        return value.getIntValue() == null ? null : String.valueOf(value.getIntValue());
    }

    /**
     * The value as a number: the numeric value, or else the string value read as a decimal number.
     */
    public long getCredentialValueAsLong() {
        // The number wins when present. Otherwise the string is trimmed and parsed, so " 0042 "
        // gives 42. Unlike the text helper, a null value or a null string throws
        // NullPointerException, and text that is not decimal throws NumberFormatException.
        if (value.getIntValue() != null) {
            return value.getIntValue();
        }
        return Long.parseLong(value.getStringValue().trim());
    }
}
