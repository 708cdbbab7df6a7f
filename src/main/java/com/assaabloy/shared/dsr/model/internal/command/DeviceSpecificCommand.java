/*
 * Carries one device-specific command as a name plus a DOM element payload through Java
 * serialization. The payload lives in CommandPayload, whose field is transient. Its custom
 * writeObject turns the element into XML text, and readObject parses that text back into a new
 * element. Only DOM nodes survive this round trip.
 */
package com.assaabloy.shared.dsr.model.internal.command;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A command in the lock's own terms: a command name (e.g. SETCONFIGPARAM) and an XML payload.
 * It travels inside queued commands, so it is serializable; the payload element is carried as
 * XML text.
 */
public class DeviceSpecificCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String commandName;
    /**
     * Always non-null, because the constructor wraps even a null element in a CommandPayload.
     */
    private final CommandPayload commandPayload;

    public DeviceSpecificCommand(String commandName, Element payload) {
        this.commandName = commandName;
        this.commandPayload = new CommandPayload(payload);
    }

    public String getCommandName() {
        return commandName;
    }

    public CommandPayload getCommandPayload() {
        return commandPayload;
    }

    /**
     * The XML content of a device-specific command.
     */
    public static class CommandPayload implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Transient because DOM nodes are not serializable. writeObject and readObject carry this
         * field instead.
         */
        private transient Object any;

        CommandPayload(Object any) {
            this.any = any;
        }

        /**
         * The payload element.
         */
        public Object getAny() {
            return any;
        }

        /**
         * Default fields are written first, then the payload. readObject must read them in the
         * same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // A payload that is not a DOM Node, including null, is written as null and comes back
            // as null after deserialization.
            out.writeObject(any instanceof Node ? toXml((Node) any) : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String xml = (String) in.readObject();
            // The result is the root element of a freshly parsed document, not the original node.
            any = xml == null ? null : fromXml(xml);
        }

        private static String toXml(Node node) throws IOException {
            try {
                javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Without this setting the text would start with an XML declaration. The payload
                // is written as the bare element only.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(node), new StreamResult(writer));
                return writer.toString();
            } catch (TransformerException e) {
                throw new IOException("Device specific command payload cannot be written", e);
            }
        }

        private static Element fromXml(String xml) throws IOException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace-aware parsing keeps the element's namespace URIs, so the parsed
                // element matches a namespaced original.
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException("Device specific command payload cannot be read", e);
            }
        }
    }
}
