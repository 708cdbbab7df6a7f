/*
 * JAXB binds the XML document to these classes by field, so the element names in the annotations,
 * not the getters, decide what is read. Configuration holds one Profiles element, which gathers
 * every repeated Profile element into its list in document order.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of an LCT profile configuration file:
 * {@code <Configuration><Profiles><Profile><Name/><Reader>...</Reader></Profile>...</Profiles></Configuration>}.
 */
@XmlRootElement(name = "Configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Configuration")
public class Configuration {

    /**
     * Stays null when the file has no Profiles element.
     */
    @XmlElement(name = "Profiles")
    private Profiles profiles;

    public Profiles getProfiles() {
        return profiles;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Profiles")
    public static class Profiles {

        /**
         * Starts as an empty list, so a Profiles element without Profile children gives an empty
         * list rather than null.
         */
        @XmlElement(name = "Profile")
        private List<Profile> profile = new ArrayList<>();

        public List<Profile> getProfile() {
            return profile;
        }
    }
}
