/*
 * Runtime-visible class annotation that EventService reads on every raise. Through @Inherited,
 * subclasses of an annotated class pass; a class without it is rejected.
 */
package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an event class: its stable uuid, its name (stored with every event), the severities
 * it may be raised with and how the event service treats it.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventObject {
    String uuid();

    /**
     * Written to Event.name unless a NameAware event supplies a name; alarm matching, dismissal by
     * class and the critical-name set all compare against it.
     */
    String id();

    PlatformEventConstants.SEVERITY[] supportedSeverities() default {
            PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR};

    /**
     * A transient event is handed to the listeners but never stored.
     */
    boolean isTransient() default false;

    /**
     * A unique alarm replaces the undismissed alarm of the same name and parameters.
     */
    boolean unique() default false;

    /**
     * Collected by EventService.getCriticalEventNames, which returns the ids of such classes.
     */
    boolean isCritical() default false;

    /**
     * Copied to each stored Event; dismissAlarmWithSource and the onlyDismissible filters touch
     * only rows where it was true.
     */
    boolean dismissible() default true;

    /**
     * A silent event is stored but not written to the log.
     */
    boolean isSilent() default false;

    /**
     * When false, no job id, execution id or schedule name is recorded, even when the event or the
     * thread carries job info.
     */
    boolean supportsJobs() default true;
}
