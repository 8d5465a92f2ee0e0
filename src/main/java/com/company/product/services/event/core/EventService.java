/*
 * Turns annotated BasicEvent objects into Event rows and drives their life cycle. raise reads the
 * EventObject descriptor, builds the row in toEvent, optionally matches an existing undismissed
 * alarm in store inside gr.writeInNew, then logs and dispatches. The listener map and the custom
 * alerters are concurrent maps shared by all threads, while job context is held per thread and
 * used only when an event brings none. The dismiss, clear, remove and update methods build HQL
 * fragments with flat name/value parameter lists that execute binds and runs as one bulk
 * statement.
 */
package com.company.product.services.event.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LoggingService;
import com.company.product.utils.DatetimeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;

/**
 * Raises events and alarms: stores them (unless transient) in the current tenant's EVENTS table
 * in a transaction of their own, writes them to the Events log and hands them to the listeners
 * registered for their class or a superclass. Alarms stay until they are dismissed or removed.
 * <p>
 * Listeners are the one-argument methods annotated with {@link EventListener} of the instances
 * passed to {@link #addListenersForInstance}, and the {@link GenericEventListener}s given to
 * {@link #on}. A failing listener is logged and doesn't stop the others.
 */
@Service
public class EventService implements EventGenerator<EventConstants.SOURCE> {

    /**
     * Logger name for event lines without a custom alerter and for listener failures.
     */
    private static final String EVENTS_LOG = "Events";
    /**
     * Filled lazily without a lock; two first callers may both scan, each writing an equal set,
     * and volatile makes the finished set visible to other threads.
     */
    private static volatile Set<String> criticalEventNames;

    /**
     * One registration: a reflective method on an instance, or a GenericEventListener. dispatch
     * takes the generic path exactly when generic is non-null.
     */
    private static class Listener {
        final Object instance;
        final Method method;
        final GenericEventListener generic;

        Listener(Object instance, Method method) {
            this.instance = instance;
            this.method = method;
            this.generic = null;
        }

        /**
         * The listener itself is stored as instance, so removeListenersFromInstance(listener) also
         * removes its generic registrations.
         */
        Listener(GenericEventListener generic) {
            this.instance = generic;
            this.method = null;
            this.generic = generic;
        }
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private LoggingService loggingService;

    /**
     * Keyed by the class a listener asked for; CopyOnWriteArrayList lets dispatch iterate while
     * other threads register or remove listeners.
     */
    private final Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();
    /**
     * Looked up by the event's exact runtime class, so a subclass does not inherit its
     * superclass's alerter.
     */
    private final Map<Class<?>, Alerter> customAlerters = new ConcurrentHashMap<>();
    /**
     * Job context of the current thread; toEvent falls back to it when the event has no JobAware
     * info.
     */
    private final ThreadLocal<EventJobInfo> jobInfo = new ThreadLocal<>();

    // Listeners

    @Override
    public void addListenersForInstance(Object instance) {
        // Walks the class and its superclasses, stopping before Object; getDeclaredMethods also
        // returns private methods, so inherited private listeners are found.
        for (Class<?> clazz = instance.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Annotated methods with zero or several parameters are skipped without any error.
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                    // Needed so Method.invoke works on private or package-private listeners.
                    method.setAccessible(true);
                    // Keyed by the declared parameter type; dispatch uses isInstance, so a method
                    // taking a supertype receives every subtype's events.
                    listenersOf(method.getParameterTypes()[0]).add(new Listener(instance, method));
                }
            }
        }
    }

    @Override
    public void removeListenersFromInstance(Object instance) {
        // Compares by identity and scans every class; emptied lists stay in the map and cost only
        // an isInstance check per event.
        for (List<Listener> registered : listeners.values()) {
            registered.removeIf(listener -> listener.instance == instance);
        }
    }

    @Override
    public void on(Class eventClass, GenericEventListener listener) {
        // Registering the same listener twice adds two entries, and each event then reaches it
        // twice.
        listenersOf(eventClass).add(new Listener(listener));
    }

    @Override
    public void un(Class eventClass, GenericEventListener listener) {
        // Removes every entry of this listener for this class only; registrations under other
        // classes stay. An unknown class gets an empty list created.
        listenersOf(eventClass).removeIf(registered -> registered.generic == listener);
    }

    private List<Listener> listenersOf(Class<?> eventClass) {
        // computeIfAbsent on ConcurrentHashMap is atomic, so concurrent first registrations for
        // one class share a single list.
        return listeners.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>());
    }

    /**
     * Events of the given classes are logged to the given alerter's log instead of the Events log.
     */
    public void setCustomAlerterFor(Alerter alerter, Class... eventClasses) {
        // A later call replaces the alerter of a class already mapped.
        for (Class eventClass : eventClasses) {
            customAlerters.put(eventClass, alerter);
        }
    }

    // Job info of the current thread

    @Override
    public void setJobInfo(@N EventJobInfo info) {
        // Removing instead of setting null frees the slot, so pooled threads do not carry a
        // finished job into later work.
        if (info == null) {
            jobInfo.remove();
        } else {
            jobInfo.set(info);
        }
    }

    @Override
    public EventJobInfo getJobInfo() {
        // Null when this thread has no job info set.
        return jobInfo.get();
    }

    // Raising

    @Override
    public Event event(SEVERITY severity, EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        // The only raise path that takes any severity, DEBUG included; the named helpers fix INFO,
        // WARNING or ERROR.
        return raise(TYPE.EVENT, severity, component, event, false);
    }

    @Override
    public Event eventInfo(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.EVENT, SEVERITY.INFO, component, event, false);
    }

    @Override
    public Event eventWarning(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.EVENT, SEVERITY.WARNING, component, event, false);
    }

    @Override
    public Event eventError(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.EVENT, SEVERITY.ERROR, component, event, false);
    }

    @Override
    public Event alarmInfo(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.ALARM, SEVERITY.INFO, component, event, false);
    }

    @Override
    public Event alarmWarning(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.ALARM, SEVERITY.WARNING, component, event, false);
    }

    /**
     * Raises the alarm only when no undismissed alarm of the same name and parameters exists;
     * otherwise returns that one.
     */
    @Override
    public Event alarmWarningLazy(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        // lazy forces alarm matching even for classes not marked unique, and leaves a matched
        // alarm untouched.
        return raise(TYPE.ALARM, SEVERITY.WARNING, component, event, true);
    }

    @Override
    public Event alarmError(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.ALARM, SEVERITY.ERROR, component, event, false);
    }

    @Override
    public Event alarmErrorLazy(EventConstants.SOURCE component, BasicEvent event) throws EventServiceException {
        return raise(TYPE.ALARM, SEVERITY.ERROR, component, event, true);
    }

    /**
     * Builds the stored form of the event, stores it, logs it and dispatches it. A unique alarm
     * replaces the text and severity of the undismissed alarm with the same name and parameters; a
     * lazy alarm leaves such an alarm as it is.
     */
    private Event raise(TYPE type, SEVERITY severity, EventConstants.SOURCE source, BasicEvent basicEvent, boolean lazy)
            throws EventServiceException {
        // Fails with EventServiceException before anything is stored when neither the class nor a
        // superclass carries EventObject.
        EventObject descriptor = getDescriptor(basicEvent.getClass());
        // Built before storing, because matching in store needs the name, parameters and job id.
        Event event = toEvent(type, severity, source, basicEvent, descriptor);
        // A non-null getTransient() wins over the annotation: a class marked transient whose
        // instance returns FALSE is stored.
        boolean isTransient = basicEvent instanceof TransientAware && ((TransientAware) basicEvent).getTransient() != null
                ? ((TransientAware) basicEvent).getTransient() : descriptor.isTransient();

        if (!isTransient) {
            try {
                Event[] stored = new Event[1];
                // The one-element array carries the result out of the lambda. Matching applies
                // only to alarms that are lazy or unique, so eventWarning on a unique class always
                // inserts a new row.
                gr.writeInNew(() -> stored[0] = store(event, type == TYPE.ALARM && (lazy || descriptor.unique()), lazy));
                // Compared by identity: when store returned an existing alarm, updated or not,
                // raise returns it at once, with no log line and no listener call.
                if (stored[0] != event) {
                    return stored[0];
                }
            } catch (Exception e) {
                // Any storage failure is wrapped with the event's name; nothing is then logged or
                // dispatched.
                throw new EventServiceException(Lang.get("services.event.store.failed", event.getName()), e);
            }
        }

        // Silent events skip only the log line; they are still stored and dispatched.
        if (!descriptor.isSilent()) {
            log(basicEvent.getClass(), event);
        }
        // Transient events reach this point without being stored, so listeners still get them.
        dispatch(basicEvent);
        return event;
    }

    /**
     * Saves the event, or with match set updates (or, lazily, returns) the undismissed alarm of
     * the same name, parameters and job.
     */
    private Event store(Event event, boolean match, boolean lazy) {
        // With match false this is a plain insert of the new row.
        if (match) {
            // The job id is part of the key, so the same alarm under two jobs gives two rows, and
            // only undismissed ALARM rows take part.
            List<Event> existing = gr.getMultipleByAttribute(Event.class, null,
                    "name", event.getName(), "type", TYPE.ALARM, "dismissed", false,
                    "lParam", event.getlParam(), "rParam", event.getrParam(), "jobId", event.getJobId());
            if (!existing.isEmpty()) {
                // When several rows match, the first one returned is updated.
                Event alarm = existing.get(0);
                if (!lazy) {
                    // Only title, description, severity and updated are copied; added, custom
                    // info, triggering user and dismissible keep their stored values.
                    alarm.setTitle(event.getTitle()).setDescription(event.getDescription())
                            .setSeverity(event.getSeverity()).setUpdated(event.getUpdated());
                    gr.save(alarm);
                }
                // With lazy set, the existing alarm comes back unchanged.
                return alarm;
            }
        }
        gr.save(event);
        return event;
    }

    private Event toEvent(TYPE type, SEVERITY severity, EventConstants.SOURCE source, BasicEvent basicEvent, EventObject descriptor) {
        // One timestamp for added and updated, so a new row starts with both equal.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // A non-null NameAware name replaces the descriptor id, so such rows are missed by the
        // class-based dismissals, removals and queries, which compare against the id.
        Event event = new Event()
                .setName(basicEvent instanceof NameAware && ((NameAware) basicEvent).getName() != null
                        ? ((NameAware) basicEvent).getName() : descriptor.id())
                .setType(type)
                .setSeverity(severity)
                .setSource(source.ordinal())
                .setDismissible(descriptor.dismissible())
                .setDismissed(false)
                .setTriggeredByUserId(getCurrentUserId())
                .setAdded(now)
                .setUpdated(now);
        // Without TitleAware the title stays unset, and the log line then prints "null" after the
        // colon.
        if (basicEvent instanceof TitleAware) {
            event.setTitle(((TitleAware) basicEvent).getTitle());
        }
        if (basicEvent instanceof DescriptionAware) {
            event.setDescription(((DescriptionAware) basicEvent).getDescription());
        }
        if (basicEvent instanceof CustomInfoAware) {
            event.setCustomInfo(((CustomInfoAware) basicEvent).getCustomInfo());
        }
        // The item the event is about: the item-based methods below compare lParam with the item's
        // id and rParam with its inventory type UUID.
        if (basicEvent instanceof ParameterAware) {
            event.setlParam(((ParameterAware) basicEvent).getLParam());
            event.setrParam(((ParameterAware) basicEvent).getRParam());
        }
        // The event's own job info wins; the thread's is used only when the event carries none.
        EventJobInfo info = basicEvent instanceof JobAware && ((JobAware) basicEvent).getJobInfo() != null
                ? ((JobAware) basicEvent).getJobInfo() : jobInfo.get();
        // Skipping this for supportsJobs = false keeps such events out of job-scoped matching and
        // dismissal.
        if (info != null && descriptor.supportsJobs()) {
            event.setJobId(info.getJobId());
            event.setJobExecutionId(info.getJobExecutionId());
            event.setJobScheduleName(info.getJobScheduleName());
        }
        return event;
    }

    /**
     * Any RuntimeException from the lookup means the event is recorded with no triggering user.
     */
    private static Long getCurrentUserId() {
        try {
            return AuthenticationInfoService.getCurrentUserId();
        } catch (RuntimeException e) {
            // an authentication of another kind carries no user
            return null;
        }
    }

    /**
     * The EventObject annotation of the class (or of a superclass).
     */
    static EventObject getDescriptor(Class<?> eventClass) throws EventServiceException {
        // Class.getAnnotation follows @Inherited, so a subclass of an annotated event class gets
        // its parent's descriptor.
        EventObject descriptor = eventClass.getAnnotation(EventObject.class);
        if (descriptor == null) {
            throw new EventServiceException(Lang.get("services.event.not.described", eventClass.getName()));
        }
        return descriptor;
    }

    /**
     * Names of the event classes marked critical, found on the classpath once.
     */
    public static Set<String> getCriticalEventNames() {
        // Scans once; later calls return the cached set.
        if (criticalEventNames == null) {
            // false turns off the default stereotype filters, so only the EventObject filter
            // selects classes.
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(EventObject.class));
            Set<String> names = new HashSet<>();
            // Only classes under this package root are found.
            for (BeanDefinition definition : scanner.findCandidateComponents("com.company.product")) {
                try {
                    // Loaded without initializing, so no static initializer of an event class runs
                    // during the scan.
                    EventObject descriptor = Class.forName(definition.getBeanClassName(), false, EventService.class.getClassLoader())
                            .getAnnotation(EventObject.class);
                    if (descriptor != null && descriptor.isCritical()) {
                        // Collects ids, not class names, so the set compares with Event.name only
                        // for events that are not renamed through NameAware.
                        names.add(descriptor.id());
                    }
                } catch (ClassNotFoundException e) {
                    // A class the scanner found but cannot load turns into an unchecked failure of
                    // the whole lookup.
                    throw new IllegalStateException(e);
                }
            }
            criticalEventNames = Collections.unmodifiableSet(names);
        }
        return criticalEventNames;
    }

    /**
     * One class without EventObject aborts the whole call, and no partial array is returned.
     */
    private static String[] getNames(Class... eventClasses) throws EventServiceException {
        String[] names = new String[eventClasses.length];
        for (int i = 0; i < eventClasses.length; i++) {
            names[i] = getDescriptor(eventClasses[i]).id();
        }
        return names;
    }

    private void log(Class<?> eventClass, Event event) {
        // Example: a JOB alarm with id name "x", job 7, title "T" and description "D" gives "[JOB]
        // ALARM x job=7: T - D". A stored ordinal outside SOURCE throws
        // ArrayIndexOutOfBoundsException.
        String line = "[" + EventConstants.SOURCE_VALUES[event.getSource()] + "] " + event.getType() + " " + event.getName()
                + (event.getJobId() == null ? "" : " job=" + event.getJobId())
                + ": " + event.getTitle() + (event.getDescription() == null ? "" : " - " + event.getDescription());
        Alerter alerter = customAlerters.get(eventClass);
        if (alerter != null) {
            // Alerters have no debug branch, so DEBUG events are logged as info here.
            if (event.getSeverity() == SEVERITY.ERROR) {
                alerter.error(line);
            } else if (event.getSeverity() == SEVERITY.WARNING) {
                alerter.warn(line);
            } else {
                alerter.info(line);
            }
            return;
        }
        // Events of classes without a custom alerter go to the shared Events logger.
        Logger logger = loggingService.getLogger(EVENTS_LOG);
        if (event.getSeverity() == SEVERITY.ERROR) {
            logger.error(line);
        } else if (event.getSeverity() == SEVERITY.WARNING) {
            logger.warn(line);
        } else if (event.getSeverity() == SEVERITY.DEBUG) {
            logger.debug(line);
        } else {
            logger.info(line);
        }
    }

    /**
     * Hands the event to every listener registered for its class or one of its supertypes.
     */
    void dispatch(BasicEvent basicEvent) {
        // Checks every registered class for each event. The order across classes follows the map
        // and is not defined; within one class, listeners run in registration order.
        for (Map.Entry<Class<?>, List<Listener>> entry : listeners.entrySet()) {
            // isInstance matches superclasses and interfaces too, so one event can reach listeners
            // under several keys.
            if (!entry.getKey().isInstance(basicEvent)) {
                continue;
            }
            for (Listener listener : entry.getValue()) {
                try {
                    if (listener.generic != null) {
                        listener.generic.onEvent(basicEvent);
                    } else {
                        listener.method.invoke(listener.instance, basicEvent);
                    }
                } catch (InvocationTargetException e) {
                    loggingService.getLogger(EVENTS_LOG).error(Lang.get("services.event.listener.failed", basicEvent.getClass().getSimpleName()), e.getCause());
                } catch (Exception e) {
                    loggingService.getLogger(EVENTS_LOG).error(Lang.get("services.event.listener.failed", basicEvent.getClass().getSimpleName()), e);
                }
            }
        }
    }

    // Updating

    @Override
    public void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException {
        // A null progress or description leaves that field as it is.
        if (progress != null) {
            event.setProgress(progress);
        }
        if (description != null) {
            event.setDescription(description);
        }
        // updated is refreshed even when both arguments are null.
        event.setUpdated(DatetimeUtils.getCurrentDatetime());
        // Transient or unsaved events have no id, so only the in-memory object changes.
        if (event.getId() == null) {
            return;
        }
        try {
            gr.writeInNew(() -> {
                // Reloads the row in its own transaction; a row deleted meanwhile is skipped
                // without error.
                Event stored = gr.get(Event.class, event.getId());
                if (stored != null) {
                    // Copies from the in-memory event, so values changed on it earlier are written
                    // too.
                    stored.setProgress(event.getProgress()).setDescription(event.getDescription()).setUpdated(event.getUpdated());
                    gr.save(stored);
                }
            });
        } catch (Exception e) {
            throw new EventServiceException(e);
        }
    }

    @Override
    public void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException {
        // Hits every undismissed row with the class's id as name, events as well as alarms.
        update("set e.title = :title, e.description = :description, e.updated = :now where e.dismissed = false and e.name = :name",
                "title", title, "description", description, "now", DatetimeUtils.getCurrentDatetime(), "name", getDescriptor(clazz).id());
    }

    @Override
    public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException {
        // The in-memory object is changed first; the same values are then written by id, so the
        // two stay equal.
        event.setTitle(title).setDescription(description).setDismissed(false).setUpdated(DatetimeUtils.getCurrentDatetime());
        update("set e.title = :title, e.description = :description, e.dismissed = false, e.updated = :now where e.id = :id",
                "title", title, "description", description, "now", event.getUpdated(), "id", event.getId());
    }

    // Dismissing (alarms stay stored, marked dismissed)

    @Override
    public void dismissAlarm(Event event) {
        // Callers may pass the last alarm of a kind even when there is none.
        if (event == null) {
            return;
        }
        // Sets the flag on the passed object; the row itself changes through the bulk update by
        // id.
        event.setDismissed(true);
        dismissAlarms(Collections.singletonList(event.getId()));
    }

    @Override
    public void dismissAlarms(List<Long> eventIds) {
        // An empty list is skipped, because an empty in (...) list is not valid in the generated
        // SQL.
        if (!eventIds.isEmpty()) {
            updateNoException("set e.dismissed = true where e.id in (:ids)", "ids", eventIds);
        }
    }

    @Override
    public void dismissAlarmsWithName(Identifiable job, Class... eventClass) {
        try {
            // Limited to alarms of this job; a missing annotation turns into
            // IllegalArgumentException.
            updateNoException("set e.dismissed = true where e.type = :type and e.jobId = :jobId and e.name in (:names)",
                    "type", TYPE.ALARM, "jobId", job.getId(), "names", Arrays.asList(getNames(eventClass)));
        } catch (EventServiceException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void dismissAlarmsWithName(Class... eventClass) {
        try {
            // Turns the classes into their ids and reuses the name-based variant below.
            dismissAlarmsWithName(getNames(eventClass));
        } catch (EventServiceException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void dismissAlarmsWithName(String... eventName) {
        // Dismisses alarms of these names across every job and item.
        updateNoException("set e.dismissed = true where e.type = :type and e.name in (:names)",
                "type", TYPE.ALARM, "names", Arrays.asList(eventName));
    }

    @Override
    public void clearAlarmsByLRParam(Long lParam, Long rParam) {
        // Marks matching alarms dismissed without deleting them; removeAlarmsByLRParam deletes
        // them instead.
        updateNoException("set e.dismissed = true where e.type = :type and e.lParam = :lParam and e.rParam = :rParam",
                "type", TYPE.ALARM, "lParam", lParam, "rParam", rParam);
    }

    /**
     * Dismisses the item's alarms of the given classes.
     */
    @Override
    public void clearAlarmsForItem(Identifiable item, Class... eventClass) {
        try {
            // The item is identified as in toEvent: lParam is its id, rParam its inventory type
            // UUID.
            updateNoException("set e.dismissed = true where e.type = :type and e.lParam = :lParam and e.rParam = :rParam and e.name in (:names)",
                    "type", TYPE.ALARM, "lParam", item.getId(), "rParam", InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid(),
                    "names", Arrays.asList(getNames(eventClass)));
        } catch (EventServiceException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Dismisses the item's alarms except those of the given classes.
     */
    @Override
    public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass) {
        try {
            List<String> preserved = new ArrayList<>(Arrays.asList(getNames(preserveEventClass)));
            // Keeps the not in list non-empty when no classes are to be preserved, so the
            // statement still runs and dismisses every other alarm of the item.
            preserved.add("");
            updateNoException("set e.dismissed = true where e.type = :type and e.lParam = :lParam and e.rParam = :rParam and e.name not in (:names)",
                    "type", TYPE.ALARM, "lParam", item.getId(), "rParam", InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid(),
                    "names", preserved);
        } catch (EventServiceException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Dismisses the alarms about items of the given type (all of them without an id), optionally
     * of one severity only, and of the dismissible ones only when asked.
     */
    public void clearAlarms(ResourceConstants.TYPE targetType, @N Long id, @N SEVERITY severity, boolean onlyDismissible) {
        // Example: type T, id 5, severity ERROR and onlyDismissible true give "... and e.lParam =
        // :lParam and e.severity = :severity and e.dismissible = true".
        StringBuilder hql = new StringBuilder("set e.dismissed = true where e.type = :type and e.rParam = :rParam");
        // Parameters are a flat name, value, name, value list, the layout execute walks in steps
        // of two.
        List<Object> params = new ArrayList<>(Arrays.asList("type", TYPE.ALARM, "rParam", targetType.getTypeUuid()));
        if (id != null) {
            hql.append(" and e.lParam = :lParam");
            params.addAll(Arrays.asList("lParam", id));
        }
        appendSeverityAndDismissible(hql, params, severity, onlyDismissible);
        updateNoException(hql.toString(), params.toArray());
    }

    public void clearAllJobAlarms(boolean onlyDismissible) {
        // Every job-bound alarm of any job, optionally only the dismissible ones; no severity
        // filter is applied.
        StringBuilder hql = new StringBuilder("set e.dismissed = true where e.type = :type and e.jobId is not null");
        List<Object> params = new ArrayList<>(Arrays.asList("type", TYPE.ALARM));
        appendSeverityAndDismissible(hql, params, null, onlyDismissible);
        updateNoException(hql.toString(), params.toArray());
    }

    public void clearJobAlarms(@N SEVERITY severity, boolean onlyDismissible, Long... jobIds) {
        // Returns early so no statement with an empty in list is built.
        if (jobIds.length == 0) {
            return;
        }
        StringBuilder hql = new StringBuilder("set e.dismissed = true where e.type = :type and e.jobId in (:jobIds)");
        // The ids are passed as a List so execute binds them with setParameterList.
        List<Object> params = new ArrayList<>(Arrays.asList("type", TYPE.ALARM, "jobIds", Arrays.asList(jobIds)));
        appendSeverityAndDismissible(hql, params, severity, onlyDismissible);
        updateNoException(hql.toString(), params.toArray());
    }

    /**
     * Dismisses the dismissible alarms of the source (any without one), of the given severities
     * (any when empty) and with the given left parameter (any without one).
     */
    public void dismissAlarmWithSource(@N Integer source, List<SEVERITY> severities, @N Long lParam) {
        // Always limited to dismissible alarms, unlike clearAlarms, where that filter is optional.
        StringBuilder hql = new StringBuilder("set e.dismissed = true where e.type = :type and e.dismissible = true");
        List<Object> params = new ArrayList<>(Arrays.asList("type", TYPE.ALARM));
        if (source != null) {
            hql.append(" and e.source = :source");
            params.addAll(Arrays.asList("source", source));
        }
        // A null or empty list adds no severity filter.
        if (severities != null && !severities.isEmpty()) {
            hql.append(" and e.severity in (:severities)");
            params.addAll(Arrays.asList("severities", severities));
        }
        if (lParam != null) {
            hql.append(" and e.lParam = :lParam");
            params.addAll(Arrays.asList("lParam", lParam));
        }
        updateNoException(hql.toString(), params.toArray());
    }

    /**
     * Appends to the HQL and the parameter list together, so names and placeholders stay paired.
     */
    private static void appendSeverityAndDismissible(StringBuilder hql, List<Object> params, @N SEVERITY severity, boolean onlyDismissible) {
        if (severity != null) {
            hql.append(" and e.severity = :severity");
            params.addAll(Arrays.asList("severity", severity));
        }
        if (onlyDismissible) {
            hql.append(" and e.dismissible = true");
        }
    }

    // Removing

    @Override
    public void removeAlarmsByLRParam(Long lParam, Long rParam) {
        // Deletes the rows instead of marking them dismissed.
        deleteNoException("where e.type = :type and e.lParam = :lParam and e.rParam = :rParam",
                "type", TYPE.ALARM, "lParam", lParam, "rParam", rParam);
    }

    @Override
    public void removeAlarmsWithName(Class... eventClass) {
        try {
            deleteNoException("where e.type = :type and e.name in (:names)", "type", TYPE.ALARM, "names", Arrays.asList(getNames(eventClass)));
        } catch (EventServiceException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void removeAll() throws EventServiceException {
        // An empty condition makes execute delete every event row.
        delete("");
    }

    public void removeOlderThan(DateTime limit) throws EventServiceException {
        // Strictly before the limit; a row added exactly at the limit stays.
        delete("where e.added < :limit", "limit", limit);
    }

    // Queries

    @Override
    public boolean existNotDismissed(Class clazz) throws EventServiceException {
        // Compares by name only, so undismissed plain events count as well as alarms.
        return gr.exists(Event.class, "name", getDescriptor(clazz).id(), "dismissed", false);
    }

    @Override
    public boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException {
        return gr.exists(Event.class, "name", getDescriptor(clazz).id(), "dismissed", false, "jobId", job.getId());
    }

    @Override
    public boolean exist(Class clazz) throws EventServiceException {
        // Counts dismissed rows too.
        return gr.exists(Event.class, "name", getDescriptor(clazz).id());
    }

    /**
     * The latest event of the class about the item, or null.
     */
    @Override
    public Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException {
        // Sorting by id descending treats the highest id as the latest; null when the item has no
        // such event.
        return gr.getSingleByAttribute(Event.class, com.company.product.services.core.dao.Restriction.desc("id"),
                "name", getDescriptor(clazz).id(), "lParam", item.getId(),
                "rParam", InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid());
    }

    public String getJobScheduleNameByEvent(Event event) {
        return event.getJobScheduleName();
    }

    // Bulk statements, each in a transaction of its own

    private void update(String hql, Object... params) throws EventServiceException {
        // Every fragment passed in must start with "set", since only this prefix is added.
        execute("update Event e " + hql, params);
    }

    /**
     * Wraps the checked exception so interface methods without a throws clause can call it.
     */
    private void updateNoException(String hql, Object... params) {
        try {
            update(hql, params);
        } catch (EventServiceException e) {
            throw new IllegalStateException(e);
        }
    }

    private void delete(String hql, Object... params) throws EventServiceException {
        // Fragments passed in start with "where" or are empty.
        execute("delete from Event e " + hql, params);
    }

    private void deleteNoException(String hql, Object... params) {
        try {
            delete(hql, params);
        } catch (EventServiceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parameters alternate name and value; an odd count throws ArrayIndexOutOfBoundsException. The
     * statement runs inside gr.writeInNew, and as a bulk HQL statement it does not change Event
     * objects already loaded in a session.
     */
    private void execute(String hql, Object... params) throws EventServiceException {
        try {
            gr.writeInNew(() -> {
                Query query = sessionFactory.getCurrentSession().createQuery(hql);
                for (int i = 0; i < params.length; i += 2) {
                    // Collections must be bound with setParameterList, or an in (:names) parameter
                    // would not expand into separate values.
                    if (params[i + 1] instanceof Collection) {
                        query.setParameterList((String) params[i], (Collection) params[i + 1]);
                    } else {
                        query.setParameter((String) params[i], params[i + 1]);
                    }
                }
                // The number of affected rows is ignored, so matching nothing is not an error.
                query.executeUpdate();
            });
        } catch (Exception e) {
            // Any failure, in binding or in the database, is wrapped in EventServiceException.
            throw new EventServiceException(e);
        }
    }
}
