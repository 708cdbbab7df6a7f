/*
 * Static helper that gives callers a fresh DOM document builder, which they then use to parse on
 * their own.
 */
package com.assaabloy.dsr.storage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XMLParserUtil {

    /**
     * The private constructor keeps the helper from being instantiated.
     */
    private XMLParserUtil() {
    }

    /**
     * Returns a new namespace-aware builder on each call, since a DocumentBuilder is not thread
     * safe. Namespace awareness is needed for documents that are later bound with JAXB.
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // Because a new factory is made on each call, callers never share factory settings.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }
}
