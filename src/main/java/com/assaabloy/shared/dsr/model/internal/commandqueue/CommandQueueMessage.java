/*
 * Stores one access point command as a queue row. Plain fields hold the values the queue sorts and
 * filters on, and the whole AccessPointCommand is kept as Java-serialized bytes. storeMessage
 * writes those bytes and getAccessPointCommand reads a new copy back. The fields such as
 * commandType and ota are set separately, so callers keep them in step with the stored command.
 */
package com.assaabloy.shared.dsr.model.internal.commandqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A row of the per access point command queue. A door's messages are delivered ordered by
 * {@link Phase} and then by message index. The command itself is kept serialized in the row.
 */
public class CommandQueueMessage {

    private String id;
    private Long messageIndex;
    private String accessPointId;
    private Phase phase;
    private CommandType commandType;
    private boolean ota;
    private boolean houseKeeping;
    private int retryCount;
    /**
     * The Java-serialized AccessPointCommand. Null until storeMessage succeeds.
     */
    private byte[] message;

    protected CommandQueueMessage() {
    }

    public CommandQueueMessage(String id) {
        this.id = id;
    }

    public Long getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(Long messageIndex) {
        this.messageIndex = messageIndex;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public void setOta(boolean ota) {
        this.ota = ota;
    }

    public void setHouseKeeping(boolean houseKeeping) {
        this.houseKeeping = houseKeeping;
    }

    /**
     * How many times delivering this message has failed so far.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Keeps the command in serialized form.
     */
    public void storeMessage(AccessPointCommand command) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializing fails if the command's dto or any object it holds is not serializable. The
        // failure is rethrown as IllegalArgumentException.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(command);
        } catch (IOException e) {
            throw new IllegalArgumentException("Command " + command.getCommandType() + " for access point "
                    + command.getAccessPointId() + " cannot be stored", e);
        }
        // Assigned only after writing succeeded, so a failed store keeps any bytes stored before.
        this.message = bytes.toByteArray();
    }

    /**
     * The stored command, read back from its serialized form; null if none was stored.
     */
    public AccessPointCommand getAccessPointCommand() {
        // Each call deserializes a new object. Changes made to the returned command, such as
        // setOta or the flag set by isExpired, are kept only if it is stored again.
        if (message == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message))) {
            return (AccessPointCommand) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // An unreadable or outdated byte form surfaces here as IllegalStateException naming
            // the message id.
            throw new IllegalStateException("Stored command of queue message " + id + " cannot be read", e);
        }
    }
}
