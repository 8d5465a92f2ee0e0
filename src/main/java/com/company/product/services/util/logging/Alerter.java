/*
 * Declares the logging, per-thread prefix, and event and alarm operations of one alerter.
 * AbstractAlerter implements the logging and prefix part and leaves events to subclasses. The
 * export operation, for example, logs a failure with error and then raises an error event for the
 * same outcome.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;

import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;

/**
 * Logging and event front of one log (Main, Jobs, ...). The l7* methods log the translation of a
 * Lang key, optionally prefixed by the items the message is about; T is the event source type.
 */
public interface Alerter<T> {

    void l7info(String key, Object... args);

    void l7info(Options options, String key, Object... args);

    void l7warn(String key, Object... args);

    void l7warn(Options options, String key, Object... args);

    void l7error(String key, Object... args);

    void l7error(Options options, String key, Object... args);

    /**
     * Options may be null, and then no item prefix is added.
     */
    void l7(SEVERITY severity, Options options, String key, Object... args);

    /**
     * The message is an slf4j format whose {} placeholders the args fill, unlike the l7 methods,
     * where the args go to the translation.
     */
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    /**
     * Takes no arguments, so the message is logged as it stands.
     */
    void error(String message);

    /**
     * Logs the throwable's description to getLogger() and its stack trace to getExceptionLogger().
     */
    void error(Throwable throwable);

    /**
     * Sets the prefix of this thread's log lines until resetLogPrefix.
     */
    void setLogPrefix(Options options);

    /**
     * A null prefix leaves lines without a thread prefix.
     */
    void setLogPrefix(@N String logPrefix);

    /**
     * Null when no prefix has been set on this thread.
     */
    String getLogPrefix();

    void resetLogPrefix();

    /**
     * Carries the ordinary lines, including those from getOutputStream.
     */
    Logger getLogger();

    /**
     * Receives the stack traces passed to error(Throwable).
     */
    Logger getExceptionLogger();

    /**
     * Each line written to the stream is logged with the given severity; close logs the rest.
     */
    OutputStream getOutputStream(SEVERITY severity);

    void addListenersForInstance(Object instance);

    /**
     * Progress and description may be null.
     */
    void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException;

    /**
     * T is the source type, for example EventConstants.SOURCE.MAINTENANCE in the export operation.
     */
    Event event(SEVERITY severity, T component, BasicEvent event);

    Event eventInfo(T component, BasicEvent event);

    Event eventWarning(T component, BasicEvent event);

    Event eventError(T component, BasicEvent event);

    Event alarmInfo(T component, BasicEvent event);

    Event alarmWarning(T component, BasicEvent event);

    Event alarmWarningLazy(T component, BasicEvent event);

    Event alarmError(T component, BasicEvent event);

    Event alarmErrorLazy(T component, BasicEvent event);

    void dismissAlarm(Event event);

    void dismissAlarms(List<Long> eventIds);

    void dismissAlarmsWithName(Identifiable job, Class... eventClass);

    void dismissAlarmsWithName(Class... eventClass);

    void dismissAlarmsWithName(String... eventName);

    void clearAlarmsByLRParam(Long lParam, Long rParam);

    void clearAlarmsForItem(Identifiable item);

    void clearAlarmsForItem(Identifiable item, Class... eventClass);

    void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass);

    void removeAlarmsByLRParam(Long lParam, Long rParam);

    void removeAlarmsWithName(Class... eventClass);

    boolean existNotDismissed(Class clazz) throws EventServiceException;

    boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException;

    boolean exist(Class clazz) throws EventServiceException;

    Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException;

    void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException;

    void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException;

    /**
     * Accepts null.
     */
    void setJobInfo(@N EventJobInfo info);

    EventJobInfo getJobInfo();
}
