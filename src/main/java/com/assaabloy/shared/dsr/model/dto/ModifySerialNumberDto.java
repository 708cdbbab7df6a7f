/*
 * Holds an enhanced-mode switch request with its list of access point ids and an apply-to-all
 * flag.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A request to switch enhanced mode on or off, for the listed access points or for all of them.
 * Its id is a new request id, used to follow the request through the queue.
 */
public class ModifySerialNumberDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final boolean enableEnhancedMode;
    private final List<String> accessPointIds;
    private final boolean applyToAll;

    public ModifySerialNumberDto(boolean enableEnhancedMode, List<String> accessPointIds, boolean applyToAll) {
        // A fresh random UUID for each instance, so two identical requests still get different
        // ids.
        super(UUID.randomUUID().toString());
        this.enableEnhancedMode = enableEnhancedMode;
        // Null becomes an empty list and any other list is copied, so the caller's later changes
        // do not reach this request.
        this.accessPointIds = accessPointIds == null ? new ArrayList<>() : new ArrayList<>(accessPointIds);
        this.applyToAll = applyToAll;
    }

    public boolean isEnableEnhancedMode() {
        return enableEnhancedMode;
    }

    public List<String> getAccessPointIds() {
        return accessPointIds;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }
}
