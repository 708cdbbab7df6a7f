/*
 * JAXB reads the reader section by field: ReaderType and ReaderFwType become enum constants, and
 * HIDCardDescriptor is kept as raw text. That text is split into descriptors and fields only by
 * the code that reads it, and a missing element leaves its field null.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reader section of a profile. The HID card descriptor holds the card descriptors, '+'
 * between descriptors and ',' between the fields of one (see DescriptorEnums.DescriptorItemId).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reader")
public class Reader {

    @XmlElement(name = "ReaderType")
    private ReaderType readerType;

    @XmlElement(name = "ReaderFwType")
    private ReaderFwType readerFwType;

    /**
     * Kept as one unsplit string, so every split and every field count check happens in the code
     * that reads it.
     */
    @XmlElement(name = "HIDCardDescriptor")
    private String hidCardDescriptor;

    public ReaderType getReaderType() {
        return readerType;
    }

    public ReaderFwType getReaderFwType() {
        return readerFwType;
    }

    public String getHIDCardDescriptor() {
        return hidCardDescriptor;
    }
}
