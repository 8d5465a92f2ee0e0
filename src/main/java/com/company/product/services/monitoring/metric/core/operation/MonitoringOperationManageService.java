/*
 * Keeps one periodic data-collection job per discovery item for the current tenant, keyed by the
 * item's inventory vid. start registers a context under LOCK and queues a schedule that fires
 * every 60 seconds and calls runDataCollection. stop and stopAll flag contexts as stopped, close
 * their collector state and remove the scheduled tasks by schedule uuid. Each tick checks whether
 * enough time has passed for the context's current frequency, hands the previous collector state
 * to the integration's collect, stores the returned state, and then sets the next frequency from
 * how long the run took.
 */
package com.company.product.services.monitoring.metric.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.metric.core.operation.integration.MonitoringDataCollectOperationIntegration;
import com.company.product.services.monitoring.metric.core.operation.state.DiscoveryItemMonitoringContext;
import com.company.product.services.monitoring.metric.core.operation.state.MonitoringCollectorState;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringOperationManageService {
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Guards every read and write of the tenant map. Because the lock is static, one lock serves
     * all instances and all tenants.
     */
    private static final Object LOCK = new Object();
    /**
     * Serves as the schedule period, as the starting frequency of a new context, and as the
     * assumed elapsed time on a context's first tick, all in seconds.
     */
    private static final int FREQ_DATA_COL = 60;   //60 sec

    /**
     * Each tenant gets its own map, created empty on first get. It is a plain HashMap, so every
     * access in this class goes through LOCK.
     */
    private final TenantLocal<Map<String,DiscoveryItemMonitoringContext>> backgroundOperations = new TenantLocal<Map<String,DiscoveryItemMonitoringContext>>() {

        @Override
        protected Map<String,DiscoveryItemMonitoringContext> initialValue() {
            return new HashMap<>();
        }
    };


    /**
     * Repeated calls for an item that already has a context return silently, without logging or
     * queuing a second task. Any Throwable is wrapped in MonitoringServiceException.
     */
    public void start(DiscoveryItem discoveryItem, MonitoringDataCollectOperationIntegration service) throws MonitoringServiceException {
        try {
            String diVid = InventoryTypeService.toVid(discoveryItem);
            DiscoveryItemMonitoringContext context;
            String scheduleUuid;
            // The lookup and the put share one lock, so two concurrent starts for the same vid
            // cannot both register. Task scheduling happens after the lock is released.
            synchronized (LOCK) {
                DiscoveryItemMonitoringContext existingOperation = backgroundOperations.get().get(diVid);
                if (existingOperation != null) {
                    return;
                } else {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}),
                            "monitoring.service.operation.manage.register");
                    scheduleUuid = UUID.randomUUID().toString();
                    context = new DiscoveryItemMonitoringContext(scheduleUuid, discoveryItem, service, FREQ_DATA_COL);
                    backgroundOperations.get().put(diVid, context);
                }
            }
            String taskName = Lang.get("monitoring.service.data.collection.init.thread", discoveryItem.getName(), diVid);
            // The schedule is created with the context's scheduleUuid, so stop and stopAll can
            // remove the task using the uuid stored in the context.
            Schedule schedule = Schedule.createPeriodical(scheduleUuid, taskName, ScheduleConstants.EveryType.SECOND, FREQ_DATA_COL, null).beSilent();
            // The closure captures this context object, so a tick that is already running keeps
            // using it even after stop removes it from the map. The stopped flag is what lets that
            // tick notice the stop.
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), schedule, (TaskClosure) taskContext -> {
                runDataCollection(context);
            });
        } catch (Throwable t) {
            throw new MonitoringServiceException(t);
        }
    }

    public boolean hasRunningOperations() {
        synchronized (LOCK) {
            Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
            return !contextMap.isEmpty();
        }
    }

    /**
     * Flags and closes every context, then calls remove() on the TenantLocal so the next get
     * starts a fresh empty map. Tasks are removed and the event is logged after the lock is
     * released.
     */
    public void stopAll() {
        List<String> scheduleUuidList = new ArrayList<>();
        synchronized (LOCK) {
            Map<String, DiscoveryItemMonitoringContext> contextMap = backgroundOperations.get();
            for (DiscoveryItemMonitoringContext context : contextMap.values()) {
                context.setStopped(true);
                cleanupContext(context);
                scheduleUuidList.add(context.getScheduleUuid());
            }
            backgroundOperations.remove();
        }
        taskExecutorService.removeTasks(scheduleUuidList);
        alerter.l7info("monitoring.service.operation.manage.unregister.all");
    }

    /**
     * When no context exists for the vid, nothing is removed, but the unregister message is still
     * logged.
     */
    public void stop(DiscoveryItem discoveryItem) {
        String scheduleUuid = null;
        synchronized (LOCK) {
            DiscoveryItemMonitoringContext context = backgroundOperations.get().remove(InventoryTypeService.toVid(discoveryItem));
            if (context != null) {
                // The flag is set before cleanup so that a tick which is inside collect closes its
                // state itself once collect returns.
                context.setStopped(true);
                cleanupContext(context);
                scheduleUuid = context.getScheduleUuid();
            }
        }
        if (scheduleUuid != null) {
            taskExecutorService.removeTask(scheduleUuid);
        }
        alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}),
                "monitoring.service.operation.manage.unregister");
    }

    /**
     * Errors are logged and not rethrown, so a failing tick is never passed back to the task
     * executor.
     */
    private void runDataCollection(DiscoveryItemMonitoringContext context) {
        try {
            // System parameter that switches off data collection
            if (!settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                DateTime startTime = DatetimeUtils.getCurrentDatetime();
                DateTime lastStartTime = context.getLastStartTime();
                // On the first tick there is no last start time, so assuming 60 seconds makes the
                // check below pass and collection runs at once.
                long diffTime = FREQ_DATA_COL;
                if (lastStartTime != null) {
                    diffTime = (startTime.getMillis() - lastStartTime.getMillis()) / 1000; // in seconds
                }
                // expand it on circa 30 sec to have possibility catching right time
                if (diffTime + 30 >= context.getCurrentFrequency()) {
                    // The start time is recorded only when the tick proceeds, so skipped ticks do
                    // not push the next run further out.
                    context.setLastStartTime(startTime);
                    DiscoveryItem discoveryItem = context.getDiscoveryItem();
                    if (context.isStopped()) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.operation.manage.stopping.self");
                        cleanupContext(context);
                    } else {
                        // The stored state, null on the first run, is passed in, and whatever
                        // collect returns replaces it for the next tick.
                        MonitoringCollectorState state = context.getService().collect(discoveryItem, context.getCollectorContext(), context.getCurrentFrequency(), startTime);
                        context.setCollectorContext(state);
                    }

                    // additional check in case between first and current we have stop
                    if (context.isStopped()) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.operation.manage.stopping.self");
                        cleanupContext(context);
                    }

                    DateTime finishTime = DatetimeUtils.getCurrentDatetime();
                    // The frequency is recomputed even after a stop. A slow run widens the
                    // interval the next ticks must wait.
                    context.setCurrentFrequency(getNextOperationRate(startTime, finishTime));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Maps run time to a frequency in seconds. A 45 s run gives 60, 120 s gives 300, and 400 s
     * gives 600. Integer division truncates, so a run of 59.9 s counts as 59 and gives 60.
     */
    private int getNextOperationRate(DateTime startTime, DateTime finishTime) {
        long timeSpent = (finishTime.getMillis() - startTime.getMillis()) / 1000; // in seconds
        int operationRate;
        if (timeSpent < 60) {
            operationRate = 60;
        } else if (timeSpent >= 60 && timeSpent < 5 * 60) {
            operationRate = 5 * 60;
        } else {
            operationRate = 10 * 60;
        }
        return operationRate;
    }

    /**
     * Closes the stored collector state, if any, and logs a close failure instead of throwing it.
     * The state is not cleared from the context, so a later call closes the same object again.
     */
    private void cleanupContext(DiscoveryItemMonitoringContext context) {
        try {
            MonitoringCollectorState state = context.getCollectorContext();
            if (state != null) {
                state.close();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
