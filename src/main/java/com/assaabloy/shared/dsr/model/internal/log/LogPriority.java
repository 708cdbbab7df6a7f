/*
 * Entry priorities; ERROR is the only one, and the archive line writes it by name.
 */
package com.assaabloy.shared.dsr.model.internal.log;

public enum LogPriority {
    ERROR
}
