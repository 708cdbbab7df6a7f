/*
 * Mutable bean of three text fields: the cardholder id and the first and last names. It has only
 * the default constructor, each field is null until its setter is called, and nothing validates
 * the values.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * A cardholder as shown to clients.
 */
public class CardholderDTO {

    private String cardholderId;
    private String firstName;
    private String lastName;

    public String getCardholderId() {
        return cardholderId;
    }

    public void setCardholderId(String cardholderId) {
        this.cardholderId = cardholderId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
