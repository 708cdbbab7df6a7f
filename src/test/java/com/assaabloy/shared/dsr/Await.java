/*
 * Polls a condition every 100 ms until it holds. It fails the JUnit test with the given
 * description once the deadline passes or the waiting thread is interrupted. The two-argument form
 * waits up to 30 seconds.
 */
package com.assaabloy.shared.dsr;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the running program does on its own threads (locks connecting, queued commands executed).
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        until(what, condition, 30000L);
    }

    public static void until(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition that already holds returns at once without sleeping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so code further up the stack still
                // sees the interrupt.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting until " + what);
            }
        }
    }
}
