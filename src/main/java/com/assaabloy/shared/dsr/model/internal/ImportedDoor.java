/*
 * Holds an imported door's type, serial number, sync and firmware state, attributes and config
 * items, plus the command queue messages built for it. The collections are created with the object
 * and never replaced: setCommandQueueMessages clears and refills the existing list, so a list
 * obtained earlier from getCommandQueueMessages stays the door's live list. The only constructor
 * is protected and takes no arguments, so the fields are filled by whatever creates the instance.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A door as the bulk import handles it: the part of a stored door the import reads and changes,
 * together with the queue messages built for it, which are stored with it in one go.
 */
public class ImportedDoor extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private DoorType doorType;
    private String serialNumber;
    private SynchronizationStatus synchStatus;
    private String statusDescription;
    private Date lastSyncTime;
    private FirmwareUpgradeStatus firmwareUpgradeStatus;
    private FirmwareUpgradeStatus credentialCtrlFirmwareUpgradeStatus;
    /**
     * EnumMap keeps keys in AccessPointAttribute declaration order and rejects null keys.
     */
    private Map<AccessPointAttribute, String> doorAttributes = new EnumMap<>(AccessPointAttribute.class);
    /**
     * updateConfigItems only adds to this set, so items left out of a later call are kept.
     */
    private Set<AccessPointConfigItem> doorConfigItems = new HashSet<>();
    private List<CommandQueueMessage> commandQueueMessages = new ArrayList<>();

    protected ImportedDoor() {
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public boolean isBatteryPowered() {
        // A door without a type counts as not battery powered.
        return doorType != null && doorType.isDoorTypeBatteryPowered();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSynchStatus(SynchronizationStatus synchStatus) {
        this.synchStatus = synchStatus;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public FirmwareUpgradeStatus getFirmwareUpgradeStatus() {
        return firmwareUpgradeStatus;
    }

    public void setFirmwareUpgradeStatus(FirmwareUpgradeStatus firmwareUpgradeStatus) {
        this.firmwareUpgradeStatus = firmwareUpgradeStatus;
    }

    public FirmwareUpgradeStatus getCredentialCtrlFirmwareUpgradeStatus() {
        return credentialCtrlFirmwareUpgradeStatus;
    }

    public void setCredentialCtrlFirmwareUpgradeStatus(FirmwareUpgradeStatus credentialCtrlFirmwareUpgradeStatus) {
        this.credentialCtrlFirmwareUpgradeStatus = credentialCtrlFirmwareUpgradeStatus;
    }

    /**
     * The door's attribute map itself; changes to it change the door.
     */
    public Map<AccessPointAttribute, String> getDoorAttributes() {
        return doorAttributes;
    }

    public Map<AccessPointAttribute, String> attributes() {
        // The same live map that getDoorAttributes returns.
        return doorAttributes;
    }

    public String getAttribute(AccessPointAttribute attribute) {
        // Null when the attribute has not been set.
        return doorAttributes.get(attribute);
    }

    public void updateConfigItems(Set<AccessPointConfigItem> configItems) {
        doorConfigItems.addAll(configItems);
    }

    public List<CommandQueueMessage> getCommandQueueMessages() {
        return commandQueueMessages;
    }

    /**
     * Replaces the queue messages built for the door.
     */
    public void setCommandQueueMessages(List<CommandQueueMessage> messages) {
        // Clears and refills the same list object, so an empty argument leaves the door with no
        // messages and earlier references to the list see the new contents.
        commandQueueMessages.clear();
        commandQueueMessages.addAll(messages);
    }

    /**
     * Adds queue messages after those already built for the door.
     */
    public void updateCommandQueueMessages(List<CommandQueueMessage> messages) {
        // Appends in the given order; duplicates are not checked and are kept.
        commandQueueMessages.addAll(messages);
    }
}
