/*
 * Three separately re-sendable kinds: general settings, filters and alarms.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * The kinds of lock configuration that can be re-sent on their own.
 */
public enum ConfigItemType {
    CONFIG,
    FILTER,
    ALARM
}
