/*
 * Keeps the Spring ApplicationContext in a static field so objects Spring does not manage, such as
 * the MQTT callbacks, can look up beans. Spring fills it through ApplicationContextAware, and the
 * getter returns null until then.
 */
package org.ralsavik.mqtt.component;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring应用上下文容器
 */
@Component
public class SpringApplicationContextHolder implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }

    public static ApplicationContext getApplicationContext() {
        return context;
    }
}
