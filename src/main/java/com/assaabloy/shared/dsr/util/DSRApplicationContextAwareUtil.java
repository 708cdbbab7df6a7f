/*
 * Spring calls setApplicationContext when it creates this bean, and that call stores the context
 * and publishes the instance in a static volatile field. Static code then reaches the instance
 * through applicationContextAwareUtil and asks it for the DSRCache bean. Calling the accessor
 * before any context has set up the bean throws IllegalStateException.
 */
package com.assaabloy.shared.dsr.util;

import com.assaabloy.shared.dsr.util.cache.DSRCache;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that is not wired by Spring access to beans of the running context. It must itself
 * be a bean of that context; the context holds one DSRCache bean.
 */
public class DSRApplicationContextAwareUtil implements ApplicationContextAware {

    private static volatile DSRApplicationContextAwareUtil instance;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // The instance is published after the context is assigned, so a thread that sees it
        // through the volatile field also sees its context. If several contexts set it up, the
        // last one wins.
        instance = this;
    }

    public static DSRApplicationContextAwareUtil applicationContextAwareUtil() {
        DSRApplicationContextAwareUtil current = instance;
        if (current == null) {
            throw new IllegalStateException("DSRApplicationContextAwareUtil is not set up by an application context");
        }
        return current;
    }

    public DSRCache getCache() {
        // Looks the bean up by type on every call; Spring's getBean throws when there is no such
        // bean or more than one.
        return applicationContext.getBean(DSRCache.class);
    }
}
