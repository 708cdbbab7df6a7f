package com.assaabloy.shared.dsr.model.external;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute values of an access point. The list is live: values are added to it directly.
 */
public class AccessPointAttributes {

    private final List<AccessPointAttributeValue> attributes = new ArrayList<>();

    public List<AccessPointAttributeValue> getAttributes() {
        return attributes;
    }
}
