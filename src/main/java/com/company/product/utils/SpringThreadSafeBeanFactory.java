/*
 * Wraps the injected Spring BeanFactory so every lookup, by type or by name, runs under one static
 * lock shared by all instances. The result is cast to whatever type the caller assigns it to.
 */
package com.company.product.utils;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpringThreadSafeBeanFactory {

    @Autowired
    private BeanFactory wrappedFactory;

    private static final Object LOCK = new Object();

    public <T> T getBean(Class clazz) {

        synchronized ( LOCK ) {
            // The cast is unchecked, so a wrong target type fails at the caller's assignment
            // rather than here.
            return (T)wrappedFactory.getBean(clazz);
        }
    }

    public <T> T getBean(String name) {

        synchronized ( LOCK ) {
            return (T)wrappedFactory.getBean(name);
        }
    }
}
