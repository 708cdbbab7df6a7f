/*
 * Field-bound JAXB type for one Profile element: Name is read as text and Reader as a nested
 * Reader object. Either is null when its element is missing, and there are no setters.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named lock profile of the LCT profile configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile")
public class Profile {

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "Reader")
    private Reader reader;

    public String getName() {
        return name;
    }

    public Reader getReader() {
        return reader;
    }
}
