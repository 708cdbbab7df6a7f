/*
 * Single-method source of a list of door modules, usable as a lambda.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.modules.DoorModule;

import java.util.List;

@FunctionalInterface
public interface DoorModuleFinder {
    List<DoorModule> findDoorModules();
}
