/*
 * Starts the door module mapper by calling init before start, the order the mapper requires.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.modules.DoorModuleMapper;

public class Starter {

    private DoorModuleMapper doorModuleMapper;

    public Starter(final DoorModuleMapper doorModuleMapper) {
        this.doorModuleMapper = doorModuleMapper;
    }

    public void start() {
        this.doorModuleMapper.init();
        this.doorModuleMapper.start();
    }

}
