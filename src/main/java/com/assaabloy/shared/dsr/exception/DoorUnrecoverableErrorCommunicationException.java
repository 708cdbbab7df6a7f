/*
 * Keeps the access point's own error text apart from the full exception message.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The access point answered with an error that retrying will not fix. It carries the error text
 * meant for the operator, which becomes the access point's status description.
 */
public class DoorUnrecoverableErrorCommunicationException extends UnrecoverableDoorCommunicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Holds only the text from the access point, without the id prefix that the two-argument
     * constructor adds to the exception message.
     */
    private final String accessPointErrorMessage;

    /**
     * With one argument, the same text serves as both the message and the error text.
     */
    public DoorUnrecoverableErrorCommunicationException(String message) {
        super(message);
        this.accessPointErrorMessage = message;
    }

    /**
     * For example, id A1 and text "Bad key" give the message "Access point A1: Bad key", while
     * getAccessPointErrorMessage returns "Bad key".
     */
    public DoorUnrecoverableErrorCommunicationException(String accessPointId, String accessPointErrorMessage) {
        super("Access point " + accessPointId + ": " + accessPointErrorMessage);
        this.accessPointErrorMessage = accessPointErrorMessage;
    }

    public String getAccessPointErrorMessage() {
        return accessPointErrorMessage;
    }
}
