/*
 * Root of the command DTOs, holding only an id; the protected no-argument constructor leaves the
 * id null for DTOs that have none, such as NVRAMFullResetDto.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.io.Serializable;

/**
 * Data carried by a queued access point command. Commands are stored serialized, so every DTO and
 * everything it holds must be serializable.
 */
public class BaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    protected BaseDto() {
    }

    public BaseDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
