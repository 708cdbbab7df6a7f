/*
 * Wraps a BoardSerialNumber and takes its lock id as the DTO id, so the command and the change
 * name the same lock; a null argument throws NullPointerException on construction.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;

/**
 * The serial number change (enhanced mode, power type, new serial number) to apply to one lock.
 */
public class BoardSerialNumberDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final BoardSerialNumber boardSerialNumber;

    public BoardSerialNumberDto(BoardSerialNumber boardSerialNumber) {
        super(boardSerialNumber.getLockId());
        this.boardSerialNumber = boardSerialNumber;
    }

    public BoardSerialNumber getBoardSerialNumber() {
        return boardSerialNumber;
    }
}
