/*
 * Reads the default config items of a door type, either all of them or only those whose codes are
 * listed.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.config.DefaultConfigItem;

import java.util.List;

/**
 * The default config items of each door type.
 */
public interface DefaultConfigDAO {

    /**
     * Returns every default config item of the door type.
     */
    List<DefaultConfigItem> getByDoorType(DoorType doorType);

    /**
     * The default config items of the door type whose config item code is in the list.
     */
    List<DefaultConfigItem> getByCode(DoorType doorType, List<Integer> codes);
}
