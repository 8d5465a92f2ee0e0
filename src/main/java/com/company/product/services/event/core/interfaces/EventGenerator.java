/*
 * Contract for raising events and alarms on behalf of one component enum and for finding and
 * closing them later. Listeners are bound per event class, one at a time with on and un or in bulk
 * for an object with addListenersForInstance and removeListenersFromInstance. Each raising method
 * returns an Event that later calls such as updateProgressAndDescription, dismissAlarm and
 * updateTitleAndDescriptionAndResetDismissed take back. Alarms can also be found, dismissed,
 * cleared or removed in bulk by event class, event name, item or the lParam and rParam pair.
 * setJobInfo takes a nullable EventJobInfo and getJobInfo reads it back.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * Raises, updates and dismisses events and alarms, and dispatches them to the registered
 * listeners.
 *
 * @param <S> the enum of the components that raise events
 */
public interface EventGenerator<S extends Enum<S>> {

    void addListenersForInstance(Object instance);

    void removeListenersFromInstance(Object instance);

    void on(Class eventClass, GenericEventListener listener);

    void un(Class eventClass, GenericEventListener listener);

    Event event(SEVERITY severity, S component, BasicEvent event) throws EventServiceException;

    Event eventInfo(S component, BasicEvent event) throws EventServiceException;

    Event eventWarning(S component, BasicEvent event) throws EventServiceException;

    Event eventError(S component, BasicEvent event) throws EventServiceException;

    Event alarmInfo(S component, BasicEvent event) throws EventServiceException;

    Event alarmWarning(S component, BasicEvent event) throws EventServiceException;

    Event alarmWarningLazy(S component, BasicEvent event) throws EventServiceException;

    Event alarmError(S component, BasicEvent event) throws EventServiceException;

    Event alarmErrorLazy(S component, BasicEvent event) throws EventServiceException;

    void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException;

    void dismissAlarm(Event event);

    /**
     * Works on stored ids, so it can close alarms whose Event objects are no longer held.
     */
    void dismissAlarms(List<Long> eventIds);

    void dismissAlarmsWithName(Identifiable job, Class... eventClass);

    void dismissAlarmsWithName(Class... eventClass);

    void dismissAlarmsWithName(String... eventName);

    void clearAlarmsByLRParam(Long lParam, Long rParam);

    void clearAlarmsForItem(Identifiable item, Class... eventClass);

    /**
     * Unlike the varargs methods around it, the classes to keep are taken as a plain array, so the
     * caller builds that array itself.
     */
    void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass);

    void removeAlarmsByLRParam(Long lParam, Long rParam);

    void removeAlarmsWithName(Class... eventClass);

    boolean existNotDismissed(Class clazz) throws EventServiceException;

    boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException;

    boolean exist(Class clazz) throws EventServiceException;

    Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException;

    void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException;

    void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException;

    void setJobInfo(@N EventJobInfo info);

    EventJobInfo getJobInfo();
}
