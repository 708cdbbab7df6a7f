/*
 * Carries one Long under an id; the value is boxed, so it may be null and must be checked before
 * unboxing.
 */
package com.assaabloy.shared.dsr.model.dto;

/**
 * A single number for an access point command, such as an unlock time in milliseconds or a time
 * stamp in epoch milliseconds.
 */
public class LongDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final Long longValue;

    public LongDto(String id, Long longValue) {
        super(id);
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }
}
