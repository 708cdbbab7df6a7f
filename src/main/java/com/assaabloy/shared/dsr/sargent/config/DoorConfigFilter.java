package com.assaabloy.shared.dsr.sargent.config;

import java.util.EnumMap;

/**
 * One rule of a DoorConfigFilterChain.
 */
interface DoorConfigFilter {

    /**
     * Why the item with this code cannot go to the lock, or null when it can.
     */
    String rejects(Integer code, EnumMap<DoorConfigFilterChain.FilterParamters, Object> parameters);
}
