/*
 * Drives a tenant's enable, after-enable, disable, after-disable, removal and after-removal steps
 * across a fixed list of injected lifecycle services. init builds one ordered enable list. Removal
 * uses the same order, disable uses the reverse, and remote tenants get empty lists, so for them
 * only the steps outside the lists run. Logging and, for non-remote tenants, the tenant database
 * are handled outside the lists, around the listed services. Enable and disable track which
 * services finished so that, if one throws, those are rolled back in reverse order before the
 * error is rethrown wrapped in MultitenancyServiceException.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.database.DatabaseControlServiceException;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.savepoint.core.SavepointEventHandlingService;
import com.company.product.services.support.core.SupportEventHandlingService;
import com.company.product.services.timecounter.core.TimeCounterEventHandlingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Services *Aware interfaces need to be injected in TenantInitializationService
 * where needed methods from {@link TenantLifecycleAware} interface will be called.
 */
@Service
public class TenantInitializationService {

    /**
     * Opens, closes and sets up tenant databases. It belongs to no plan and is called directly
     * around the listed services.
     */
    @Autowired
    private DatabaseControlService databaseControlService;

    /**
     * Failures during rollback and cleanup, and in runAfterEnable and runAfterDisable, are
     * reported here instead of thrown, so the first error is the one that propagates.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /*
     * Logging is needed to be aware, but we need to ensure that we are in
     * logging context that relates to specified tenant (which logging service
     * does in most cases)
     */
    @Autowired
    private TenantLifecycleAware loggingServiceImpl;

    /**
     * These fields all share the type TenantLifecycleAware, so with several such beans Spring
     * picks each one by matching the field name to a bean name. Renaming a field therefore changes
     * which bean is injected.
     */
    @Autowired
    private TenantLifecycleAware ephemeralDataServiceImpl;

    @Autowired
    private TenantLifecycleAware maintenanceService;

    @Autowired
    private TenantLifecycleAware backupRepositoryEventHandlingService;

    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryPeriodicUpdateService;

    @Autowired
    private TenantLifecycleAware jobEventHandlingService;

    @Autowired
    private TenantLifecycleAware licensingEventHandlingService;

    @Autowired
    private TenantLifecycleAware licensedUnitsManagementService;

    @Autowired
    private TenantLifecycleAware brandingResolver;

    @Autowired
    private TenantLifecycleAware brandingService;

    @Autowired
    private TenantLifecycleAware messageNotificationSettingsResolver;

    @Autowired
    private TenantLifecycleAware systemFormatsResolver;

    @Autowired
    private TenantLifecycleAware transporterLoadManagerService;

    @Autowired
    private TenantLifecycleAware lockServiceImpl;

    @Autowired
    private TenantLifecycleAware reportingEventHandlingService;

    @Autowired
    private TenantLifecycleAware scheduleServiceImpl;

    @Autowired
    private TenantLifecycleAware callHomeDialogService;

    @Autowired
    private TenantLifecycleAware requestThrottlingService;

    @Autowired
    private TenantLifecycleAware authenticationServiceDefaults;

    @Autowired
    private TenantLifecycleAware backupServiceDefaults;

    @Autowired
    private TenantLifecycleAware brandingServiceDefaults;

    @Autowired
    private TenantLifecycleAware transporterEventHandlingService;

    @Autowired
    private TenantLifecycleAware eventMaintenanceService;

    @Autowired
    private TenantLifecycleAware messageNotificationServiceEventHandlingService;

    @Autowired
    private TenantLifecycleAware itemRecoveryResolverService;

    @Autowired
    private TenantLifecycleAware itemRecoveryService;

    @Autowired
    private TenantLifecycleAware licensingServiceDefaults;

    @Autowired
    private TenantLifecycleAware tenantStatsUpdater;

    @Autowired
    private TenantLifecycleAware multitenancyFencingService;

    @Autowired
    private TenantLifecycleAware periodicBundleUploadService;

    @Autowired
    private TenantLifecycleAware volatileObjectService;

    @Autowired
    private TenantLifecycleAware tenantDefaultsService;

    /**
     * Selected by the qualifier rather than by the field name.
     */
    @Autowired
    @Qualifier("SettingsService")
    private TenantLifecycleAware settingsService;

    @Autowired
    private TenantLifecycleAware taskExecutorServiceImpl;

    @Autowired
    private TenantLifecycleAware configurationInfoServiceDefaults;

    @Autowired
    private TenantLifecycleAware vmwareDiscoveryService;

    @Autowired
    private TenantLifecycleAware wasabiDiscoveryService;

    @Autowired
    private TenantLifecycleAware transporterAccessMonitorService;

    @Autowired
    private TenantLifecycleAware activityEventHandlingService;

    @Autowired
    private TenantLifecycleAware globalSettingsService;

    @Autowired
    private TenantLifecycleAware selfBackupEventHandlingService;

    @Autowired
    private TenantLifecycleAware selfBackupExecutionEventHandlingService;

    @Autowired
    private TenantLifecycleAware liveChatEventHandlingService;

    @Autowired
    private TenantLifecycleAware bandwidthAllocationService;

    @Autowired
    private TenantLifecycleAware bandwidthThrottlingEventHandlingService;

    @Autowired
    private TenantLifecycleAware activeDirectoryEventHandlingService;

    @Autowired
    private TenantLifecycleAware removeDeleteUsersGroupsEventHandlingService;

    @Autowired
    private TenantLifecycleAware sslCertificateEventHandlingService;

    @Autowired
    private TenantLifecycleAware callHomeEventService;

    @Autowired
    private TenantLifecycleAware autoUpdateEventHandlingService;

    @Autowired
    private TenantLifecycleAware tapeEventHandlingService;

    @Autowired
    private TenantLifecycleAware dataCollectorEventHandlingService;

    @Autowired
    private TenantLifecycleAware registrationEventHandlingService;

    @Autowired
    private TenantLifecycleAware usersRolesEventHandlingService;

    @Autowired
    private TenantLifecycleAware mspEventHandlingService;

    @Autowired
    private TenantLifecycleAware standaloneEventHandlingService;

    /**
     * Declared with its own service type, yet listed in the enable plan in init, so it takes part
     * in the non-remote plans like the TenantLifecycleAware fields; the same holds for the
     * savepoint, time counter and support services below.
     */
    @Autowired
    private ProductQualifiedLeadService productQualifiedLeadService;

    @Autowired
    private TenantLifecycleAware monitoringEventHandlingService;

    @Autowired
    private TenantLifecycleAware externalDatabaseEventHandlingService;

    @Autowired
    private SavepointEventHandlingService savepointEventHandlingService;

    @Autowired
    private TimeCounterEventHandlingService timeCounterEventHandlingService;

    @Autowired
    private TenantLifecycleAware productUsageEventHandlingService;

    @Autowired
    private TenantLifecycleAware hypervisorDiscoveryService;

    @Autowired
    private TenantLifecycleAware expertLocalizationEventHandlingService;

    @Autowired
    private SupportEventHandlingService supportEventHandlingService;

    @Autowired
    private TenantLifecycleAware fileIndexingEventHandlingService;

    @Autowired
    private TenantLifecycleAware alertTemplateEventHandlingService;

    @Autowired
    private TenantLifecycleAware monitoringReportEventHandlingService;

    @Autowired
    private TenantLifecycleAware alertMailQueueService;

    /**
     * Non-remote enable order, grouped into the phases marked in init; runAfterEnable walks it in
     * the same order.
     */
    private List<TenantLifecycleAware> enablePlan;
    /**
     * Same order as enablePlan, so services are removed front to back.
     */
    private List<TenantLifecycleAware> removalPlan;
    /**
     * enablePlan reversed, so the last service enabled is the first one disabled.
     */
    private List<TenantLifecycleAware> disablePlan;
    /**
     * The three remote plans stay empty, so for remote tenants no listed service is ever called.
     */
    private List<TenantLifecycleAware> enableRemoteTenantPlan;
    private List<TenantLifecycleAware> disableRemoteTenantPlan;
    private List<TenantLifecycleAware> removalRemoteTenantPlan;

    /**
     * Runs after injection, so every service field is set when the lists are built. A service's
     * position in this list fixes its place in all three non-remote plans.
     */
    @PostConstruct
    private void init() {

        enablePlan = CollectionUtils.arl(

            /*
             * Phase with non-data dependent services.
             */
            settingsService, globalSettingsService, taskExecutorServiceImpl, scheduleServiceImpl,
            configurationInfoServiceDefaults, authenticationServiceDefaults,

            /*
             * Phase of non-data dependent services that needs database
             */
            lockServiceImpl, ephemeralDataServiceImpl, requestThrottlingService,

            /*
             * Phase with services that needs some data from db
             */
            brandingServiceDefaults, brandingResolver, brandingService,
            tenantDefaultsService, messageNotificationSettingsResolver, systemFormatsResolver,
            licensedUnitsManagementService, licensingServiceDefaults, licensingEventHandlingService,
            transporterAccessMonitorService, transporterLoadManagerService,
            transporterEventHandlingService,

            /*
             * Backup, items, reports.
             */
            backupServiceDefaults, backupRepositoryEventHandlingService,
            tapeEventHandlingService,

            /*
             * Lifecycle related to pure logic
             */
            // services from modules that doesnt depend on db-dependent services
            hypervisorDiscoveryPeriodicUpdateService, vmwareDiscoveryService, wasabiDiscoveryService,
            callHomeDialogService, periodicBundleUploadService,

            // fixed services from base system
            maintenanceService, reportingEventHandlingService,
            volatileObjectService, itemRecoveryResolverService, itemRecoveryService,

            jobEventHandlingService, eventMaintenanceService,
            messageNotificationServiceEventHandlingService,
            tenantStatsUpdater, multitenancyFencingService, activityEventHandlingService,
            selfBackupEventHandlingService, selfBackupExecutionEventHandlingService,
            liveChatEventHandlingService, bandwidthAllocationService,
            bandwidthThrottlingEventHandlingService, sslCertificateEventHandlingService,
            callHomeEventService, autoUpdateEventHandlingService, activeDirectoryEventHandlingService,
            removeDeleteUsersGroupsEventHandlingService, dataCollectorEventHandlingService, registrationEventHandlingService,
            usersRolesEventHandlingService, mspEventHandlingService, standaloneEventHandlingService,
            productQualifiedLeadService, monitoringEventHandlingService,
            externalDatabaseEventHandlingService, savepointEventHandlingService,
            timeCounterEventHandlingService, productUsageEventHandlingService,
            hypervisorDiscoveryService,
            expertLocalizationEventHandlingService,
            supportEventHandlingService,
            fileIndexingEventHandlingService,
            alertTemplateEventHandlingService,
            monitoringReportEventHandlingService,
            alertMailQueueService
        );

        // Separate copies, so reversing disablePlan leaves enablePlan and removalPlan untouched.
        // For example, alertMailQueueService is enabled last and disabled first, while
        // settingsService is enabled first and disabled last.
        removalPlan = new ArrayList<>(enablePlan);
        disablePlan = new ArrayList<>(enablePlan);
        Collections.reverse(disablePlan);

        enableRemoteTenantPlan = new ArrayList<>();
        disableRemoteTenantPlan = new ArrayList<>();
        // A copy of an empty list, so remote removal is empty as well.
        removalRemoteTenantPlan = new ArrayList<>(enableRemoteTenantPlan);
    }

    /**
     * Enables a tenant in this order: logging context (non-master only), session factory setup
     * (master tenant at startup only), the tenant database (non-remote only), then every
     * enable-plan service. Failures are rethrown wrapped in MultitenancyServiceException, after
     * the rollback described at each catch path.
     */
    public void runEnable(String tid, String tenantName, boolean remote,
            @N LicenseAllocationInfo lai, MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws MultitenancyServiceException {

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        // Setup done outside the plan. A failure here only undoes logging, since no listed service
        // has run yet.
        try {

            // logging to enable logging context for requested tenant
            if (!isMasterTenant) {
                loggingServiceImpl.tenantEnable(request);
            }

            // the session factory is set up only for the master tenant at startup
            if (isMasterTenant && request.isStartup()) {
                databaseControlService.setupSessionFactoryByDialect();
            }

            if (!remote) {
                databaseControlService.enableDatabaseIfExists(tid);
            }

        } catch (Throwable t) {
            // Called whether or not logging was enabled above. Its own failure is only alerted, so
            // t stays the cause that is thrown.
            try {
                loggingServiceImpl.tenantDisable(request); // undo enable for logging
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            // Wrapping Throwable means that Errors raised during setup also surface as
            // MultitenancyServiceException.
            throw new MultitenancyServiceException(t);
        }

        List<TenantLifecycleAware> plan = getEnablePlan(remote);
        // Holds each service whose tenantEnable returned normally. finally compares it with the
        // plan size to tell whether the loop completed.
        List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());

        try {

            for (TenantLifecycleAware service : plan) {
                service.tenantEnable(request);
                processed.add(service);
            }

        } catch (Throwable t) {
            // The finally block runs before this propagates, so the caller sees the exception only
            // after rollback.
            throw new MultitenancyServiceException(t);

        } finally {

            // The sizes differ only when a service threw. For example, if the fifth service fails,
            // processed holds four, which are disabled and then after-disabled from fourth to
            // first. On success, or with an empty remote plan, both sizes match and nothing is
            // undone.
            if (plan.size() != processed.size()) {

                Collections.reverse(processed);

                // Each undo call has its own catch, so one failing service does not stop the rest
                // from being disabled.
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantDisable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterDisable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                // The database and then logging are undone last, the reverse of the order they
                // were set up above.
                if (!remote) {
                    try {
                        databaseControlService.closeDatabase(tid); // undo database init
                    } catch (DatabaseControlServiceException e) {
                        alerter.error(e);
                    }
                }

                // undo enable for logging
                if (!isMasterTenant) {
                    try {
                        loggingServiceImpl.tenantDisable(request);
                    } catch (Throwable t1) {
                        alerter.error(t1);
                    }
                }

            }

        }

    }

    /**
     * Gives logging, then each enable-plan service in enable order, its after-enable call; unlike
     * runEnable, logging is called for the master tenant too. Any Throwable is only alerted and
     * skips the remaining services, and nothing is thrown to the caller.
     */
    public void runAfterEnable(String tid, String tenantName, boolean remote,
            @N LicenseAllocationInfo lai,
            MultitenancyConstants.STATE_CHANGE_REASON reason) {

        MultitenancyInfoService.isMasterTenant(tid);
        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        try {

            // logging to enable logging context for requested tenant
            loggingServiceImpl.tenantAfterEnable(request);

            List<TenantLifecycleAware> plans = getEnablePlan(remote);
            for (TenantLifecycleAware service : plans) {
                service.tenantAfterEnable(request);
            }

        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * Disables the plan's services in reverse enable order, then closes the database (non-remote
     * only) and disables logging. If a service throws, the ones already disabled are re-enabled
     * and MultitenancyServiceException is thrown. The database and logging steps after the try are
     * then skipped.
     */
    public void runDisable(String tid, String tenantName, boolean remote,
            @N LicenseAllocationInfo lai,
            MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {

        MultitenancyInfoService.isMasterTenant(tid);
        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        List<TenantLifecycleAware> plan = getDisablePlan(remote);
        List<TenantLifecycleAware> processed = new ArrayList<>(plan.size());

        try {

            for (TenantLifecycleAware service : plan) {
                service.tenantDisable(request);
                processed.add(service);
            }

        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);

        } finally {

            // The plan starts with alertMailQueueService, then
            // monitoringReportEventHandlingService. If the third service throws, processed holds
            // these two, and reversing gives monitoringReportEventHandlingService,
            // alertMailQueueService, which is their original enable order.
            if (plan.size() != processed.size()) {

                // re-enable the already disabled services in reverse order
                Collections.reverse(processed);

                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantEnable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }

                // After-enable runs only once every re-enable attempt has been made, and in the
                // same order.
                for (TenantLifecycleAware service : processed) {
                    try {
                        service.tenantAfterEnable(request);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            }
        }

        // Reached only when every service disabled without error. Failures from here on are
        // alerted, not thrown, so the caller sees the disable as successful.
        if (!remote) {
            try {
                databaseControlService.closeDatabase(tid);
            } catch (DatabaseControlServiceException e) {
                alerter.error(e);
            }
        }

        try {
            // undo enable for logging
            loggingServiceImpl.tenantDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * Calls after-disable in disable order, then on logging last, the reverse of runAfterEnable
     * where logging goes first. A Throwable is alerted and skips the remaining calls, logging
     * included.
     */
    public void runAfterDisable(String tid, String tenantName, boolean remote,
            LicenseAllocationInfo lai,
            MultitenancyConstants.STATE_CHANGE_REASON reason) {

        TenantLifecycleRequest request = new TenantLifecycleRequest(tid, tenantName, reason, lai);

        try {
            for (TenantLifecycleAware service : getDisablePlan(remote)) {
                service.tenantAfterDisable(request);
            }
            loggingServiceImpl.tenantAfterDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * Removes a non-master tenant. Logging is enabled and, for non-remote tenants, the database is
     * opened, so the services run in the tenant's context. Each removal-plan service is then
     * removed in enable order, the database is closed and logging is removed. Services already
     * removed are not rolled back when a later one fails.
     */
    public void runRemoval(String tid, String tenantName, boolean remote,
            boolean destroy) throws MultitenancyServiceException {

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
        if (isMasterTenant) {
            // Thrown before any setup, so nothing needs undoing.
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        // Removal always carries MANUAL as the reason and no license allocation info, while
        // destroy is passed through to the services.
        TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(
                tid, tenantName, MultitenancyConstants.STATE_CHANGE_REASON.MANUAL, null, destroy);

        // A failure here is wrapped and thrown at once, and no cleanup runs on this path.
        try {

            loggingServiceImpl.tenantEnable(request);
            if (!remote) {
                databaseControlService.enableDatabaseIfExists(tid);
            }

        } catch (Exception e) {
            throw new MultitenancyServiceException(e);
        }

        try {

            for (TenantLifecycleAware service : getRemovalPlan(remote)) {
                service.tenantRemove(request);
            }

            if (!remote) {
                databaseControlService.closeDatabase(tid);
            }

            // Logging is removed after the database is closed, making it the last step on success.
            loggingServiceImpl.tenantRemove(request);

        } catch (Throwable t) {

            // After this cleanup the Throwable is rethrown wrapped.
            if (!remote) {
                // Runs for any failure in the try, whether it came from a service, the first close
                // or logging removal. Its own error is only alerted.
                try {
                    databaseControlService.closeDatabase(tid);
                } catch (DatabaseControlServiceException e) {
                    alerter.error(e);
                }
            }

            // On failure, logging gets tenantDisable instead of tenantRemove.
            try {
                loggingServiceImpl.tenantDisable(request);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Calls after-remove on each removal-plan service, then on logging. Nothing is caught here, so
     * an exception from a service stops the loop, skips logging and reaches the caller. The master
     * tenant is rejected up front, as in runRemoval.
     */
    public void runAfterRemoval(String tid, String tenantName, boolean remote,
            boolean wasDestroyed) {

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);
        if (isMasterTenant) {
            throw new FeatureNotSupportedException("cannot remove master tenant");
        }

        TenantRemoveLifecycleRequest request = new TenantRemoveLifecycleRequest(
                tid, tenantName, MultitenancyConstants.STATE_CHANGE_REASON.MANUAL, null, wasDestroyed);

        for (TenantLifecycleAware service : getRemovalPlan(remote)) {
            service.tenantAfterRemove(request);
        }

        loggingServiceImpl.tenantAfterRemove(request);

    }

    /**
     * Remote tenants get an empty plan, so the service loops in the run methods do nothing for
     * them.
     */
    private List<TenantLifecycleAware> getEnablePlan(boolean remoteTenant) {
        return remoteTenant ? enableRemoteTenantPlan : enablePlan;
    }

    private List<TenantLifecycleAware> getDisablePlan(boolean remoteTenant) {
        return remoteTenant ? disableRemoteTenantPlan : disablePlan;
    }

    private List<TenantLifecycleAware> getRemovalPlan(boolean remoteTenant) {
        return remoteTenant ? removalRemoteTenantPlan : removalPlan;
    }
}
