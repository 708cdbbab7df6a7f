/*
 * Holds one queued command for an access point, with its id, type, request id, optional data,
 * timeout and callback event. Constructors chain down to the eight-argument one, which fills every
 * final field, while the firmware constructors add their versions afterwards. isExpired compares
 * the timeout with the clock and latches the expired flag, which getMessageExpiredStatus then
 * reports.
 */
package com.assaabloy.shared.dsr.model.internal.commandqueue;

import com.assaabloy.shared.dsr.model.dto.BaseDto;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * One command for one access point, as it is queued and later handed to the door agent. It is
 * stored serialized in its queue message, so everything it carries must be serializable.
 *
 * @param <T> the data the command carries to the access point
 */
public class AccessPointCommand<T extends BaseDto> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accessPointId;
    private final CommandType commandType;
    private final UUID requestId;
    private final boolean houseKeeping;
    private final T dto;
    /** After this moment the command is no longer sent; null means it never expires. */
    private final Date timeout;
    /** Id of the callback event that waits for the command's result, if any. */
    private final String dsrEventId;
    /**
     * Not final because isExpired sets it. Once true it never goes back to false.
     */
    private boolean messageExpiredStatus;
    private boolean ota;
    private String firmwareVersion;
    private String ccFirmwareVersion;

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId) {
        // The shorter constructors default houseKeeping to false, dto, timeout and dsrEventId to
        // null, and messageExpiredStatus to false.
        this(accessPointId, commandType, requestId, false);
    }

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, boolean houseKeeping) {
        this(accessPointId, commandType, requestId, houseKeeping, null);
    }

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, boolean houseKeeping, T dto) {
        this(accessPointId, commandType, requestId, houseKeeping, dto, null);
    }

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, boolean houseKeeping, T dto,
            Date timeout) {
        this(accessPointId, commandType, requestId, houseKeeping, dto, timeout, null);
    }

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, boolean houseKeeping, T dto,
            Date timeout, String dsrEventId) {
        this(accessPointId, commandType, requestId, houseKeeping, dto, timeout, dsrEventId, false);
    }

    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, boolean houseKeeping, T dto,
            Date timeout, String dsrEventId, boolean messageExpiredStatus) {
        this.accessPointId = accessPointId;
        this.commandType = commandType;
        this.requestId = requestId;
        this.houseKeeping = houseKeeping;
        this.dto = dto;
        // The Date is copied so a caller changing its own Date afterwards cannot move this
        // command's timeout.
        this.timeout = timeout == null ? null : new Date(timeout.getTime());
        this.dsrEventId = dsrEventId;
        this.messageExpiredStatus = messageExpiredStatus;
    }

    /**
     * A firmware upgrade command for the given target firmware.
     */
    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, String firmwareVersion) {
        // Firmware commands get no dto, no timeout and houseKeeping false, so they never expire
        // unless built expired.
        this(accessPointId, commandType, requestId);
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * A credential controller upgrade command: the lock's target firmware and the credential
     * controller's firmware.
     */
    public AccessPointCommand(String accessPointId, CommandType commandType, UUID requestId, String firmwareVersion,
            String ccFirmwareVersion) {
        this(accessPointId, commandType, requestId, firmwareVersion);
        this.ccFirmwareVersion = ccFirmwareVersion;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public boolean isHouseKeeping() {
        return houseKeeping;
    }

    public T getDto() {
        return dto;
    }

    public String getDsrEventId() {
        return dsrEventId;
    }

    /**
     * True once the command's timeout has passed. The outcome is remembered, so that
     * {@link #getMessageExpiredStatus()} tells afterwards whether the command was dropped as
     * expired.
     */
    public boolean isExpired() {
        // The expiry test is strict. With a timeout at 10000 ms, a check at exactly 10000 ms is
        // not expired, while one at 10001 ms is. A command built with messageExpiredStatus true
        // reports expired even without a timeout.
        if (timeout != null && timeout.getTime() < System.currentTimeMillis()) {
            messageExpiredStatus = true;
        }
        return messageExpiredStatus;
    }

    public boolean getMessageExpiredStatus() {
        return messageExpiredStatus;
    }

    public boolean isOta() {
        return ota;
    }

    public void setOta(boolean ota) {
        this.ota = ota;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getCcFirmwareVersion() {
        return ccFirmwareVersion;
    }

    @Override
    public String toString() {
        // dsrEventId, the expired flag and the firmware versions are not included in this text.
        return "AccessPointCommand{accessPointId=" + accessPointId + ", commandType=" + commandType + ", requestId="
                + requestId + ", houseKeeping=" + houseKeeping + ", ota=" + ota + ", timeout=" + timeout + ", dto=" + dto
                + '}';
    }
}
