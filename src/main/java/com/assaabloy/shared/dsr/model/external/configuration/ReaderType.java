/*
 * Names the two reader kinds; JAXB writes each to XML as its constant name.
 */
package com.assaabloy.shared.dsr.model.external.configuration;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReaderType")
@XmlEnum
public enum ReaderType {
    MULTI_CLASS, NON_I_CLASS
}
