/*
 * Holds a card holder's id in the access control system and the first and last name, beside the
 * persistence id from PersistenceBase; all values are fixed when the object is built.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * A card holder as known to the access control system, by its own cardholder id and name.
 */
public class Cardholder extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String cardholderId;
    private String firstname;
    private String lastname;

    /**
     * Leaves all fields null.
     */
    protected Cardholder() {
    }

    public Cardholder(String id, String cardholderId, String firstname, String lastname) {
        super(id);
        this.cardholderId = cardholderId;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getCardholderId() {
        return cardholderId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }
}
