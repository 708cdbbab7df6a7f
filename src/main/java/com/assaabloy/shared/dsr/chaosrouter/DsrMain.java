/*
 * Entry point that runs the life-cycle hooks before and after the Spring context is loaded from
 * the classpath. It then blocks the main thread, so the process keeps running until it is shut
 * down.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.assaabloy.shared.dsr.chaosrouter.lifecycle.DefaultLifeCycle;
import com.assaabloy.shared.dsr.chaosrouter.lifecycle.DsrLifeCycle;

/**
 * Starts the router: runs the life-cycle hooks around loading the Spring context and stays up until stopped.
 */
public final class DsrMain {

    public static final String CONTEXT = "dsr-context.xml";

    private static final Logger LOGGER = LogManager.getLogger(DsrMain.class);

    private DsrMain() {
    }

    public static void main(final String[] args) throws InterruptedException {
        final DsrLifeCycle lifeCycle = DefaultLifeCycle.defaultLifeCycle();
        lifeCycle.beforeContextInitialization();
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
        // Without this hook the context would never be closed, because main never returns on its
        // own.
        context.registerShutdownHook();
        lifeCycle.afterContextInitialization();
        LOGGER.info("DSR started");
        // A thread that joins itself waits forever, so this call never returns.
        Thread.currentThread().join();
    }
}
