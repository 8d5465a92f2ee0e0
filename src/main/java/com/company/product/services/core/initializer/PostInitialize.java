package com.company.product.services.core.initializer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method of a Spring bean that runs once the whole application context
 * is refreshed, i.e. when every bean is built and wired (unlike @PostConstruct, which runs while
 * other beans may still be missing).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostInitialize {
}
