/*
 * Process-wide singleton that adds each reported duration to a running total kept per step name.
 */
package com.assaabloy.shared.dsr.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects how long named steps (the delta calculators) take, and logs each measurement with the
 * step's running total at debug level.
 */
public final class PerformanceBuilder {

    private static final Logger LOGGER = LogManager.getLogger(PerformanceBuilder.class);

    private static final PerformanceBuilder INSTANCE = new PerformanceBuilder();

    /**
     * One counter per step name; ConcurrentHashMap plus AtomicLong lets several threads report the
     * same step without losing additions.
     */
    private final Map<String, AtomicLong> totalMillisByStep = new ConcurrentHashMap<>();

    private PerformanceBuilder() {
    }

    public static PerformanceBuilder getInstance() {
        return INSTANCE;
    }

    public void addLog(String step, long millis) {
        // computeIfAbsent creates the counter once per step, and addAndGet returns the new total.
        // For example, reports of 5 and 7 ms for one step log totals of 5 and 12. Totals never
        // reset, and keys are never removed.
        long total = totalMillisByStep.computeIfAbsent(step, s -> new AtomicLong()).addAndGet(millis);
        LOGGER.debug("{} took {} ms, {} ms in total", step, millis, total);
    }
}
