/*
 * Loads an XML file into a DOM Document and finds elements in it by tag name and attribute values.
 * getDocument turns a missing path, or any parser, SAX or I/O failure, into an
 * XMLTransformationException. getUniqueElementByTagName checks every element of a tag through
 * hasAttributes and fails on a second match. getAttributes copies a chosen subset of attributes
 * into a map. No state is kept, so the methods can be called in any order.
 */
package com.assaabloy.stg.dsr.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XMLUtil {

    private XMLUtil() {
    }

    public static Document getDocument(File file) throws XMLTransformationException {
        // A null file, a directory and a nonexistent path all fail here, before any parser is
        // built; for null the message ends in "null".
        if (file == null || !file.isFile()) {
            throw new XMLTransformationException("XML file not found: " + file);
        }
        try {
            // Builds a new factory and builder on every call, with default settings.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XMLTransformationException("Unable to read XML file " + file, e);
        }
    }

    /**
     * Returns the element with the given tag name whose attributes have all the given values, or
     * null when there is none. More than one such element is an error.
     */
    public static Node getUniqueElementByTagName(Document document, String tagName, Map<String, String> attributes)
            throws XMLTransformationException {
        NodeList elements = document.getElementsByTagName(tagName);
        Node found = null;
        // Scans every match instead of stopping at the first, so a duplicate is caught even when
        // it comes last. For example, two item elements that both have id="1", searched with
        // {id=1}, throw on the second.
        for (int i = 0; i < elements.getLength(); i++) {
            // The cast holds because getElementsByTagName returns only element nodes.
            Element element = (Element) elements.item(i);
            if (hasAttributes(element, attributes)) {
                if (found != null) {
                    throw new XMLTransformationException("More than one " + tagName + " element with " + attributes);
                }
                found = element;
            }
        }
        return found;
    }

    /**
     * Returns the named attributes that the node has, by name. Attributes it lacks are left out.
     */
    public static Map<String, String> getAttributes(Node node, List<String> names) {
        Map<String, String> result = new HashMap<>();
        // A null node, or a node that is not an element such as a text node, gives an empty map
        // rather than an exception.
        if (!(node instanceof Element)) {
            return result;
        }
        Element element = (Element) node;
        for (String name : names) {
            if (element.hasAttribute(name)) {
                result.put(name, element.getAttribute(name));
            }
        }
        return result;
    }

    private static boolean hasAttributes(Element element, Map<String, String> attributes) {
        // An empty map matches every element, so a lookup with no attributes fails as soon as the
        // tag occurs twice.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // An absent attribute never matches, whatever value is expected; present values must
            // be exactly equal, case included.
            if (!element.hasAttribute(attribute.getKey())
                    || !element.getAttribute(attribute.getKey()).equals(attribute.getValue())) {
                return false;
            }
        }
        return true;
    }
}
