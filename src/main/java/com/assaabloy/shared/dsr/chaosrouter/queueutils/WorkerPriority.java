/*
 * Three worker priority levels, declared from lowest to highest.
 */
package com.assaabloy.shared.dsr.chaosrouter.queueutils;

public enum WorkerPriority {
    LOW,
    NORMAL,
    HIGH
}
