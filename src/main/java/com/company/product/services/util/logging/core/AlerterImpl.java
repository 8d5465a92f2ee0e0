/*
 * Alerter that passes event and alarm work to the event service given at construction, on top of
 * the logging inherited from AbstractAlerter. The methods that raise events or alarms, plus
 * clearAlarmsForItem and clearAlarmsWithPreservedEventsForItem, catch every Throwable, log it
 * through error and return null or nothing, so a failing alarm does not break the caller. It also
 * builds the user tag for log lines from the Spring Security context, and keeps two static
 * loggers, installed by LoggingServiceImpl.setup, for logExceptionStatic.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.AbstractAlerter;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AlerterImpl extends AbstractAlerter<EventConstants.SOURCE> {
    /**
     * Used only by logExceptionStatic; both stay null until the package-private setters below run.
     */
    private static Logger exceptionLoggerStatic;
    private static Logger defaultLoggerStatic;

    /**
     * Declared as EventGenerator although the constructor takes an EventService; getEventService
     * relies on that to cast it back.
     */
    private final EventGenerator<EventConstants.SOURCE> eventService;

    private static final String SYSTEM_USER_LOG = "[SYSTEM]";

    public AlerterImpl(Logger logger, Logger exceptionLogger, EventService eventService) {
        super(logger, exceptionLogger);

        this.eventService = eventService;
    }

    /**
     * Builds the item part of a log prefix. An Identifiable whose id is still null has no vid yet,
     * so its inventory type name is used; anything else, including a saved Identifiable or a
     * non-Identifiable object, goes through InventoryTypeService.toVid.
     */
    protected String resolveItemVid(Object prefixTarget) {
        String result;
        if (prefixTarget instanceof Identifiable && null == ((Identifiable) prefixTarget).getId()) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(prefixTarget);

            result = typeInfo.getTypeName();
        } else {
            result = InventoryTypeService.toVid(prefixTarget);
        }

        return result;
    }

    @Override
    public void addListenersForInstance(Object instance) {
        this.eventService.addListenersForInstance(instance);
    }

    public void removeListenersFromInstance(Object instance) {
        this.eventService.removeListenersFromInstance(instance);
    }

    /**
     * Registers or unregisters a listener for one event class directly on the event service.
     */
    public void on(Class eventClass, GenericEventListener listener) {
        this.eventService.on(eventClass, listener);
    }

    public void un(Class eventClass, GenericEventListener listener) {
        this.eventService.un(eventClass, listener);
    }

    @Override
    public void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException {
        this.eventService.updateProgressAndDescription(event, progress, description);
    }

    @Override
    public Event event(SEVERITY severity, SOURCE component, BasicEvent event) {
        // Any Throwable from the event service, runtime errors included, is logged through error
        // and turned into a null result, so callers must accept a null Event; the other event and
        // alarm raising methods below follow the same pattern.
        try {
            return this.eventService.event(severity, component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event eventInfo(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.eventInfo(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event eventWarning(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.eventWarning(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event eventError(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.eventError(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event alarmInfo(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.alarmInfo(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event alarmWarning(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.alarmWarning(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event alarmWarningLazy(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.alarmWarningLazy(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event alarmError(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.alarmError(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public Event alarmErrorLazy(SOURCE component, BasicEvent event) {
        try {
            return this.eventService.alarmErrorLazy(component, event);
        } catch (Throwable t) {
            this.error(t);
            return null;
        }
    }

    @Override
    public void dismissAlarm(Event event) {
        // Unlike the raising methods, the dismiss, remove, query and update methods and
        // clearAlarmsByLRParam let exceptions from the event service reach the caller.
        this.eventService.dismissAlarm(event);
    }

    @Override
    public void dismissAlarms(List<Long> eventIds) {
        this.eventService.dismissAlarms(eventIds);
    }

    @Override
    public void dismissAlarmsWithName(Identifiable job, Class... eventClass) {
        this.eventService.dismissAlarmsWithName(job, eventClass);
    }

    @Override
    public void dismissAlarmsWithName(Class... eventClass) {
        this.eventService.dismissAlarmsWithName(eventClass);
    }

    @Override
    public void dismissAlarmsWithName(String... eventName) {
        this.eventService.dismissAlarmsWithName(eventName);
    }

    @Override
    public void clearAlarmsByLRParam(Long lParam, Long rParam) {
        this.eventService.clearAlarmsByLRParam(lParam, rParam);
    }

    @Override
    public void clearAlarmsForItem(Identifiable item) {
        try {
            // Clears by left and right parameters, using the item's id as left and its inventory
            // type UUID as right; for an item with id 42 the call becomes clearAlarmsByLRParam(42,
            // typeUuid). Failures, including a null item, are logged and swallowed.
            this.eventService.clearAlarmsByLRParam(item.getId(), InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid());
        } catch (Throwable t) {
            this.error(t);
        }
    }

    @Override
    public void clearAlarmsForItem(Identifiable item, Class... eventClass) {
        try {
            this.eventService.clearAlarmsForItem(item, eventClass);
        } catch (Throwable t) {
            this.error(t);
        }
    }

    @Override
    public boolean existNotDismissed(Class clazz) throws EventServiceException {
        return this.eventService.existNotDismissed(clazz);
    }

    @Override
    public boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException {
        return this.eventService.existNotDismissed(job, clazz);
    }

    @Override
    public boolean exist(Class clazz) throws EventServiceException {
        return this.eventService.exist(clazz);
    }

    @Override
    public Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException {
        return this.eventService.getLastEventFor(item, clazz);
    }

    @Override
    public void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException {
        this.eventService.updateTitleAndDescriptionNotDismissed(clazz, title, description);
    }

    @Override
    public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException {
        this.eventService.updateTitleAndDescriptionAndResetDismissed(event, title, description);
    }

    @Override
    public void setJobInfo(@N EventJobInfo info) {
        this.eventService.setJobInfo(info);
    }

    @Override
    public EventJobInfo getJobInfo() {
        return this.eventService.getJobInfo();
    }

    @Override
    public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass) {
        try {
            this.eventService.clearAlarmsWithPreservedEventsForItem(item, preserveEventClass);
        } catch (Throwable t) {
            this.error(t);
        }
    }

    @Override
    public void removeAlarmsByLRParam(Long lParam, Long rParam) {
        this.eventService.removeAlarmsByLRParam(lParam, rParam);
    }

    @Override
    public void removeAlarmsWithName(Class... eventClass) {
        this.eventService.removeAlarmsWithName(eventClass);
    }

    /**
     * The cast cannot fail because the field is only ever set from the constructor's EventService
     * argument.
     */
    public EventService getEventService() {
        return (EventService) eventService;
    }

    /**
     * Returns the user tag for log lines. It stays [SYSTEM] unless the current authentication is a
     * UserAuthenticationToken with a non-null name and a positive user id; for user id 7 named
     * admin it returns [User-7/admin], while a user id of 0 falls back to [SYSTEM].
     */
    protected String logGetUserInfo() {
        String userInfo = SYSTEM_USER_LOG;

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UserAuthenticationToken) {
            final Long userId = ((AccountInfoSupport) authentication).getAccountInfo().getUserId();
            final String userName = authentication.getName();
            if (null != userName && 0 < userId) {
                userInfo = "[User-" + userId + "/" + userName + "]";
            }
        }

        return userInfo;
    }

    /**
     * Package-private, so only code in this package, such as LoggingServiceImpl.setup, can install
     * the static loggers.
     */
    static void setExceptionLoggerStatic(Logger exceptionLoggerStatic) {
        AlerterImpl.exceptionLoggerStatic = exceptionLoggerStatic;
    }

    static void setDefaultLoggerStatic(Logger defaultLoggerStatic) {
        AlerterImpl.defaultLoggerStatic = defaultLoggerStatic;
    }

    /**
     * Logs a throwable without needing an AlerterImpl instance. A null throwable is ignored;
     * before setExceptionLoggerStatic has run the stack trace goes to standard error instead; any
     * failure while logging is swallowed, so this never throws.
     */
    public static void logExceptionStatic(Level level, Throwable throwable) {
        try {
            if (null != throwable) {
                if (null != exceptionLoggerStatic) {
                    logException(level, throwable, exceptionLoggerStatic, defaultLoggerStatic);
                } else {
                    throwable.printStackTrace();
                }
            }
        } catch (final Throwable e) {
            // failures while logging are ignored
        }
    }
}
