package com.assaabloy.shared.dsr.model.external;

/**
 * One attribute of an access point and its value.
 */
public class AccessPointAttributeValue {

    private final AccessPointAttribute attribute;
    private final String value;

    public AccessPointAttributeValue(AccessPointAttribute attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public AccessPointAttribute getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }
}
