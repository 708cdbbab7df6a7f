/*
 * Checked exception that XMLUtil throws for a missing, unparsable or ambiguous XML input, with the
 * parser's exception as cause when there is one.
 */
package com.assaabloy.stg.dsr.file;

/**
 * An XML file could not be read, parsed or searched.
 */
public class XMLTransformationException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLTransformationException(String message) {
        super(message);
    }

    public XMLTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
