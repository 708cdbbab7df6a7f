/*
 * Holds one access point's reader profile: a private copy of the descriptor field arrays and the
 * NIST PIV flag, with the id passed to the BaseDto constructor.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader card descriptors whose keys are pushed to the reader of one access point, and whether
 * the profile is NIST PIV on DESFire.
 */
public class ReaderProfileDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String[]> descriptor;
    private final boolean nsitPIV;

    public ReaderProfileDto(String id, List<String[]> descriptor, boolean nsitPIV) {
        super(id);
        // A null list becomes an empty one, so getDescriptor never returns null; only the list is
        // copied, and the String arrays inside are still shared with the caller.
        this.descriptor = descriptor == null ? new ArrayList<>() : new ArrayList<>(descriptor);
        this.nsitPIV = nsitPIV;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this DTO.
     */
    public List<String[]> getDescriptor() {
        return descriptor;
    }

    public boolean isNsitPIV() {
        return nsitPIV;
    }
}
