/*
 * Subclasses get equals and hashCode from commons-lang reflection over the same fields, so the two
 * stay consistent; static fields and, by default, transient fields are left out.
 */
package com.assaabloy.shared.dsr.model.util;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Gives subclasses value equality over all their fields, found by reflection.
 */
public abstract class EqualsSupport {

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
