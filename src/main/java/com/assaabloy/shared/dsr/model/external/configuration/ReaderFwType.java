/*
 * JAXB maps element text to a constant by its name, so the XML must read exactly SE32 or NON_SE32.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The reader firmware generation a profile is meant for.
 */
@XmlType(name = "ReaderFwType")
@XmlEnum
public enum ReaderFwType {
    SE32, NON_SE32
}
