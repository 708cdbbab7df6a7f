/*
 * Unchecked exception naming the door type by its id; a null door type still builds, and the
 * message then reads null.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.internal.DoorType;

public class UnsupportedDoorTypeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedDoorTypeException(DoorType doorType) {
        super("Unsupported door type: " + (doorType == null ? null : doorType.getDoorTypeId()));
    }
}
