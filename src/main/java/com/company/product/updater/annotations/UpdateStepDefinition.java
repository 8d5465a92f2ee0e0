/*
 * Declares the version pair and description of an update step; runtime retention lets
 * getAnnotation read it while the chain is built, and it applies only to types.
 */
package com.company.product.updater.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an update step and the product versions it leads from and to, e.g. from "6.2.0" to
 * "7.0.0". The updater finds the annotated classes on the classpath and chains them by these
 * versions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {

    String from();

    String to();

    String description();
}
