package com.assaabloy.shared.dsr.chaosrouter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.assaabloy.shared.dsr.util.DsrProperties;

public class DsrContextTest {

    @Test
    public void contextStartsAndCloses() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(DsrMain.CONTEXT);
        try {
            assertTrue(context.isActive());
            assertTrue(context.getBean(DsrProperties.class).getInteger("dsr.max.active.accesspoint.session") > 0);
        } finally {
            context.close();
        }
    }
}
