/*
 * Keeps the application context in a static field so static helpers can look up beans; Spring sets
 * it when this bean is initialized.
 */
package com.dorlerex.common.core.util.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * @description: 供非 Spring 管理的类获取 bean
 **/
@Component
public class SpringUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringUtils.applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Before that the field is null and this throws NullPointerException; it also throws when
        // no bean, or more than one, has the type.
        return applicationContext.getBean(clazz);
    }
}
