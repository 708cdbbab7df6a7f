/*
 * Wraps a list of items under a command id; the list is stored as passed, not copied, and is typed
 * as ArrayList, which is serializable when its elements are.
 */
package com.assaabloy.shared.dsr.model.dto;

import java.util.ArrayList;

/**
 * A list of items for an access point command, such as the attributes to read or a batch of users.
 */
public class ArrayListDto<T> extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final ArrayList<T> arrayList;

    public ArrayListDto(String id, ArrayList<T> arrayList) {
        super(id);
        this.arrayList = arrayList;
    }

    public ArrayList<T> getArrayList() {
        return arrayList;
    }
}
