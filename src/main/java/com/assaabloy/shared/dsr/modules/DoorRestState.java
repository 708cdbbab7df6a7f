/*
 * A plain two-constant enum; its ordinals follow declaration order.
 */
package com.assaabloy.shared.dsr.modules;

/**
 * The state a door returns to when nobody passes: closed and locked, or closed and unlocked.
 */
public enum DoorRestState {
    DOORSTATE_CLOSED_LOCKED,
    DOORSTATE_CLOSED_UNLOCKED
}
