/*
 * Ties database background work to the tenant lifecycle. On master-tenant startup outside
 * multitenancy mode it initializes the external database service. Once the master tenant is
 * enabled, it schedules one of two periodic tasks, depending on whether that tenant's database
 * configuration is embedded. With an external database, a task runs every few seconds and calls
 * the database-type integration's updateProductAlive over a fresh connection. With an embedded
 * database, a task runs every several days and raises a DatabaseLoadOverLimitEvent when used
 * workloads pass a fixed limit; it removes itself once that event exists or an external database
 * is in use. Failures in scheduling and in the task bodies go to the alerter instead of being
 * thrown.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.event.DatabaseLoadOverLimitEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExternalDatabaseEventHandlingService implements TenantLifecycleAware {
    /**
     * The main alerter receives the errors caught in this class's tasks and raises the over-limit
     * warning; its existing events also decide whether the embedded check keeps running.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingService licensingService;

    // 3 seconds
    private static final int PRODUCT_ALIVE_UPDATE_RATE = 3;

    // 10 days
    private static final int DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE = 10;

    /**
     * This id is fixed, unlike the random id of the alive task, so that getTaskSchedule can detect
     * a check that is already queued and removeTask can cancel it later.
     */
    private static final String SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID = "5013318645464844B3D726BFB75D4017";

    /**
     * The comparison is strictly greater-than, so 100 used workloads raise nothing and 101 raise
     * the warning.
     */
    private static final int INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT = 100;

    @PostConstruct
    private void init() {
        // This runs after field injection, so alerter is already set here; it registers this bean
        // as a listener on the alerter.
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // In multitenancy mode nothing is initialized here, for any tenant.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        // if was requested startup of the master tenant
        if (request.isMasterTenant() && request.isStartup()) {

            // initialize external database
            externalDatabaseService.initialize();
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // The configuration decides which periodic task applies. The two checks below are mutually
        // exclusive on isEmbedded, and non-master tenants get neither.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(request.getTid(), request.isMasterTenant());
        if (request.isMasterTenant() && !dc.isEmbedded()) {
            updateProductAlivePeriodically();
        }

        // set up database performance capability check when embedded database used
        if (request.isMasterTenant() && dc.isEmbedded()) {
            try {
                setupPeriodicDatabasePerformanceCapabilityCheck();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Should run every PRODUCT_ALIVE_UPDATE_RATE seconds
     * For external database only
     */
    private void updateProductAlivePeriodically() {

        // The localized name doubles as the schedule name and as the task name passed to
        // queueUnique.
        String nameCheckAvailable = Lang.get("services.externaldatabase.update.product.alive.periodically.task");
        // Each call makes a new random UUID. The schedule repeats every PRODUCT_ALIVE_UPDATE_RATE
        // units of EveryType.SECOND and has no reference time.
        Schedule scheduleCheckAvailable = Schedule.createPeriodical(
                UUID.randomUUID(),
                nameCheckAvailable,
                ScheduleConstants.EveryType.SECOND,
                PRODUCT_ALIVE_UPDATE_RATE,
                null)
                .beSilent()
                .runNow();

        taskExecutorService.queueUnique(
                nameCheckAvailable,
                BasicAccountInfo.createSystem(),
                scheduleCheckAvailable,
                factory -> {
                    try {
                        // Settings are read again on every run, so the integration follows the
                        // database type configured at that moment.
                        DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
                        DatabaseTypeServiceIntegration integration = integrationLocatorService
                                .getIntegrations(DatabaseTypeServiceIntegration.class)
                                .get(settings.getType());

                        // connect to database
                        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                        // This connects with the ("0", true) configuration and the updater
                        // Hibernate config. Autocommit is switched on inside the callback so the
                        // alive update is committed as it executes, with no explicit commit.
                        databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                            connection.setAutoCommit(true);
                            integration.updateProductAlive(connection);
                        });
                    } catch (Throwable t) {
                        // Catching Throwable keeps a failed run from propagating out of the task
                        // body; the error is reported to the alerter.
                        alerter.error(t);
                    }
                }
        );
    }

    /**
     * Should continue worker to check if number of protected (internal) instances are less then limit
     *
     * @see #removePeriodicDatabasePerformanceCapabilityCheck
     * @see #runPeriodicDatabasePerformanceCapabilityCheck
     */
    private void setupPeriodicDatabasePerformanceCapabilityCheck() {
        try {
            // Example: with an external database in use, or with a DatabaseLoadOverLimitEvent
            // already present, any queued check is removed and nothing new is scheduled.
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed() ||
                    alerter.exist(DatabaseLoadOverLimitEvent.class);

            // if notification not need to be done
            if (skipNotification) {

                // do not run check periodically any more
                removePeriodicDatabasePerformanceCapabilityCheck();
                return;
            }

            // If a task with the fixed id is already scheduled, returning here avoids queueing a
            // second one when after-enable runs again.
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
            if (existingSchedule != null) {
                return;
            }

            // try get last checked time value
            String taskName = Lang.get("services.externaldatabase.task.check.database.performance.periodically");
            // The stored value is the text of a DateTime written by the task's finally block, and
            // parsing it back gives the schedule its reference time. When nothing is stored yet,
            // the reference stays null. Malformed text makes DateTime.parse throw, which lands in
            // the outer catch.
            String lastCheckDate = settingsService.getValue("system.database.performance.capability.checked");
            DateTime referenceTime = lastCheckDate != null ? DateTime.parse(lastCheckDate) : null;

            // The check repeats every DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE units of
            // EveryType.DAY under the fixed id, so later calls can find or remove it.
            Schedule scheduleCheck = Schedule.createPeriodical(
                    SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID,
                    taskName,
                    ScheduleConstants.EveryType.DAY,
                    DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE,
                    referenceTime)
                    .beSilent()
                    .runNow();

            taskExecutorService.queueUnique(
                    taskName,
                    BasicAccountInfo.createSystem(),
                    scheduleCheck,
                    factory -> {
                        try {
                            // This is checked again on each run because the event may have been
                            // raised since scheduling, including by an earlier run of this same
                            // task.
                            boolean notifiedAlready = alerter.exist(DatabaseLoadOverLimitEvent.class);

                            // if notification already was done
                            if (notifiedAlready) {
                                // do not run check periodically any more
                                removePeriodicDatabasePerformanceCapabilityCheck();
                            } else {
                                runPeriodicDatabasePerformanceCapabilityCheck();
                            }
                        } catch (Exception e) {
                            alerter.error(e);
                        } finally {
                            // The finally block records the time even when the check failed or the
                            // task was just removed, so the stored value marks the last attempt,
                            // not the last success. A failure to save it is reported on its own.
                            try {
                                // update checked timestamp
                                DateTime now = DatetimeUtils.getCurrentDatetime();
                                settingsService.setValue("system.database.performance.capability.checked", now.toString());
                            } catch (Exception e) {
                                alerter.error(e);
                            }
                        }
                    }
            );
        } catch (Throwable t) {
            // This catches failures of the setup itself, such as a malformed stored date or a
            // scheduling error, so tenantAfterEnable carries on.
            alerter.error(t);
        }
    }

    /**
     * @see #setupPeriodicDatabasePerformanceCapabilityCheck
     * @see #removePeriodicDatabasePerformanceCapabilityCheck()
     */
    private void runPeriodicDatabasePerformanceCapabilityCheck() {
        // The warning is raised only when the total exceeds the limit; otherwise a run changes
        // nothing but the timestamp the caller saves.
        int totalUsedWorkloads = licensingService.getTotalUsedWorkloads(null);
        if (totalUsedWorkloads > INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT) {
            // Once this event exists, the next run of the task sees it and removes the task, so
            // the warning is raised at most once per scheduled task.
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseLoadOverLimitEvent());
        }
    }

    /**
     * Remove task to check protected instances periodically
     *
     * @see #setupPeriodicDatabasePerformanceCapabilityCheck
     */
    private void removePeriodicDatabasePerformanceCapabilityCheck() {
        // This uses the same fixed id as the schedule built in setup. It is called both from setup
        // and from inside the running task.
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
    }
}
