/*
 * Gives subclasses a String id set by a constructor or the protected setter; the subclasses shown
 * that override equals base it on this id.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * The base of the stored entities that are known by a String id.
 */
public abstract class PersistenceBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    protected PersistenceBase() {
    }

    protected PersistenceBase(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }
}
