/*
 * Ties transporter maintenance to tenant lifecycle and application events. Enabling a tenant
 * queues a one-off startup task that refreshes the local transporter address, runs discovery,
 * optionally looks for outdated transporters and queues the recurring jobs; disabling a tenant
 * runs discovery-service cleanup under that tenant's system account. Listeners forward discovery
 * updates to integrations, start address monitoring once defaults are satisfied, and copy a VM's
 * name and address onto its transporter. Recurring jobs go through queueUnique, several remove
 * their own schedule after their first success, and the per-tenant jobs loop over enabled tenants,
 * running as each tenant's system account.
 */
package com.company.product.services.transporter.core;

import com.company.product.hypervisors.shared.event.VirtualMachineUpdatedEvent;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterServiceDefaultsSatisfiedEvent;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.core.operation.ImportOnboardTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.core.operation.SetupTransporterPeriodicDiscoveryOperation;
import com.company.product.services.transporter.core.operation.UpdateLocalTransporterAddressOperation;
import com.company.product.services.transporter.core.operation.UpdateOnboardTransporterOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private ImportOnboardTransporterOperation importOnboardTransporterOperation;
    @Autowired
    private UpdateOnboardTransporterOperation updateOnboardTransporterOperation;

    @Autowired
    private SetupTransporterPeriodicDiscoveryOperation setupTransporterPeriodicDiscoveryOperation;

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;
    @Autowired
    private UpdateLocalTransporterAddressOperation updateLocalTransporterAddressOperation;

    @Autowired
    private ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    /**
     * Static, so every task queued by this class sees the value read once in init; when true, the
     * startup task skips discoverOutdatedTransporters.
     */
    private static boolean isSkipUpgradeTransportersOnStart = false;

    //////////////////////
    // Public.
    //////////////////////

    public TransporterEventHandlingService() {
    }

    @PostConstruct
    private void init() {
        try {
            // Defaults to false when the setting is absent.
            isSkipUpgradeTransportersOnStart = userdataSettingsService.getBooleanValue("transporter.skip.upgrade.on.start", false);
        } finally {
            try {
                // The setting is removed in finally, so the skip applies to one start only;
                // removal even runs when reading failed, in which case the read failure still
                // leaves init after this step. A failure during removal is only logged.
                userdataSettingsService.removeSettings("transporter.skip.upgrade.on.start");
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            // Listener registration is limited to master-tenant startup, while the maintenance
            // task below is queued on every tenant enable.
            alerter.addListenersForInstance(this);
        }
        scheduleTransporterManagementOperations(request);
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        // Runs the discovery-service cleanup as the system account of the tenant being disabled.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                transporterDiscoveryService.handleTenantDisable();
                return null;
            }

        }.runAsSystemNoException(request.getTid());
    }

    //////////////////////
    // Private.
    //////////////////////

    @EventListener
    private void onDiscoveryFinish(final DiscoveryItemUpdatedEvent event) {
        // Every TransporterServiceIntegration the locator returns gets the event, one after
        // another in the holder's order.
        final IntegrationHolder<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class);
        for (final TransporterServiceIntegration integration : integrations.getIntegrations()) {
            integration.handleDiscoveryItemUpdatedEvent(event);
        }
    }

    @EventListener
    private void onTransporterServiceDefaultsSatisfied(final TransporterServiceDefaultsSatisfiedEvent event) {
        // Address monitoring is started only when a local transporter exists.
        if (!event.isLocalTransporterExists()) {
            return;
        }

        scheduleOnboardTransporterAddressMonitoring();
    }

    @EventListener
    private void onVirtualMachineUpdatedEvent(VirtualMachineUpdatedEvent event) throws TransporterServiceException {
        try {
            // Finds the transporter bound to the updated VM by its vmVid; a VM with no transporter
            // is ignored.
            final TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", event.getVmVid());
            if (th != null) {
                th.setName(event.getVmName());

                final List<String> ipAddresses = event.getIpAddresses();
                if (CollectionUtils.isNotNullAndNotEmpty(ipAddresses)) {
                    // Example: addresses [a, b] with the VM agent found only on b give host b; if
                    // no address has the agent, the first address a is kept. With a single address
                    // no agent check is made.
                    th.setHost(ipAddresses.get(0));
                    // Prefer the first address on which the VM agent is present
                    if (ipAddresses.size() > 1) {
                        for (final String ipAddress : ipAddresses) {
                            if (transporterService.checkVmAgentExistingOnHost(ipAddress)) {
                                th.setHost(ipAddress);
                                break;
                            }
                        }
                    }
                }
                // Saved even when the event carries no addresses; in that case only the name
                // changes and the host keeps its previous value.
                gr.save(th);
            }
        }
        catch (Throwable t) {
            // Lookup, agent-check and save failures all surface as TransporterServiceException
            // with the original as cause.
            throw new TransporterServiceException(t);
        }
    }

    //////////////////////
    // Helpers.
    //////////////////////

    private void scheduleTransporterManagementOperations(final TenantLifecycleRequest request) {

        final String name = Lang.get("services.transporter.task.tenant.startup.maintenance");

        // The task runs as the tenant's system account; any exception is logged, not rethrown, so
        // a failing step skips every step after it in this run.
        taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), factory -> {
            try {
                final boolean isImport = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(request.getReason());
                // Full discovery runs after a product update or a tenant import. Example: a plain
                // restart with no update and no import gives runForAll false, so discovery covers
                // only transporters in intermediate statuses.
                final boolean runForAll = VersionService.isProductUpdated() || isImport;

                // Update IP address for local transporter
                updateLocalTransporterAddressOperation.run();

                // Keys are injected into transporters only when the tenant is being imported.
                DiscoverAllTransporterRequest discoverRequest = new DiscoverAllTransporterRequest()
                        .setDiscoverOnlyInIntermediateStatuses(!runForAll)
                        .setInjectKeyIfNotExist(isImport);
                discoverAllTransportersOperation.run(discoverRequest);

                // The outdated-transporter check runs only at startup, and not when the one-start
                // skip setting was true.
                if (request.isStartup() && !isSkipUpgradeTransportersOnStart) {
                    transporterService.discoverOutdatedTransporters();
                }

                if (request.isMasterTenant()) {
                    // schedule persistent jobs only for master tenant
                    scheduleOnboardTransporterCreation();
                    // These schedules and the periodic-discovery setup are queued only from the
                    // master tenant's startup task.
                    scheduleOnboardTransporterUpdate();
                    scheduleTransportersAutoPowerOffForAllTenants();

                    setupTransporterPeriodicDiscoveryOperation.run();
                }

                // Queued from every tenant's startup task, each under the master system account.
                scheduleClearAllScanningStateOnVmAgent();
                scheduleShowAlarmForExpiredCert();
                scheduleDetectDisableDebugLogging();
            } catch (final Exception e) {
                alerter.error(e);
            }
        });

    }

    /**
     * Every 5 minutes, for each tenant in getEnabledLocalTenants that isEnabled still reports as
     * enabled, powers off unused transporters as that tenant's system account.
     */
    private void scheduleTransportersAutoPowerOffForAllTenants() {
        final String name = Lang.get("services.transporter.auto.power.off.checking");

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(), (TaskClosure) factory -> {

            for (final String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        manageTransporterPowerOperation.powerOffUnusedTransporters();
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }

        });

    }

    private void scheduleOnboardTransporterCreation() {
        // On EC2 installs this logs a notice and queues nothing.
        if (configurationInfoService.isAwsEc2Install()) {
            alerter.l7info("services.transporter.default.skipping2");
            return;
        }

        final String name = Lang.get("services.transporter.detecting.task.onboard.create");
        // The uuid is kept so the task can remove its own schedule: it runs at once (runNow), then
        // every 2 minutes until importOnboardTransporterOperation reports success.
        final String scheduleUuid = UUID.randomUUID().toString();
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.MINUTE, 2, null).beSilent().runNow(), (TaskClosure) factory -> {
            boolean success = importOnboardTransporterOperation.run();

            if (success) {
                taskExecutorService.removeTask(scheduleUuid);
            }
        });

    }

    private void scheduleOnboardTransporterUpdate() {
        // Same EC2 check and notice as the creation schedule.
        if (configurationInfoService.isAwsEc2Install()) {
            alerter.l7info("services.transporter.default.skipping2");
            return;
        }
        final String name = Lang.get("services.transporter.detecting.task.onboard.update");
        final String scheduleUuid = UUID.randomUUID().toString();
        // Runs at once, then every 30 seconds until updateOnboardTransporterOperation reports
        // success, after which the schedule removes itself.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.SECOND, 30, null).beSilent().runNow(), (TaskClosure) factory -> {
            boolean success = updateOnboardTransporterOperation.run();

            if (success) {
                taskExecutorService.removeTask(scheduleUuid);
            }
        });

    }

    private void scheduleOnboardTransporterAddressMonitoring() {
        final String name = Lang.get("services.transporter.task.onboard.ip.check");

        final String scheduleUuid = UUID.randomUUID().toString();
        alerter.l7info("services.transporter.starting.ip.monitoring");
        // Runs every minute, with no immediate first run, until the address update succeeds; a
        // TransporterServiceException is logged and the schedule keeps retrying.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(), (TaskClosure) factory -> {
            try {
                boolean success = updateLocalTransporterAddressOperation.run();

                if (success) {
                    taskExecutorService.removeTask(scheduleUuid);
                }
            } catch (TransporterServiceException e) {
                alerter.error(e);
            }
        });
    }

    private void scheduleClearAllScanningStateOnVmAgent() {
        final String name = Lang.get("services.transporter.clear.scanning.map.task");
        final String scheduleUuid = UUID.randomUUID().toString();

        // Runs at once and then every 24 hours; this schedule never removes itself.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.HOUR, 24, null).beSilent().runNow(), (TaskClosure) factory -> {
            transporterService.clearAllScanningStateOnVmAgent();
        });
    }

    private void scheduleShowAlarmForExpiredCert() {
        final String name = Lang.get("services.transporter.schedule.show.alarm.for.expired.certificate.task");
        final String scheduleUuid = UUID.randomUUID().toString();

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(scheduleUuid, name, ScheduleConstants.EveryType.HOUR, 12, null).beSilent(), (TaskClosure) factory -> {


            // Every 12 hours, for each enabled tenant including the master, raises the
            // expired-certificate alarm as that tenant's system account, skipping tenants
            // isEnabled reports as disabled.
            for (final String tid : multitenancyInfoService.getEnabledTenantsWithMaster().keySet()) {
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        transporterService.showAlarmForExpiredCert();
                        return null;
                    }
                }.runAsSystemNoException(tid);
            }

        });
    }

    private void scheduleDetectDisableDebugLogging() {
        final String name = Lang.get("services.transporter.schedule.detect.and.disable.debug.logging");

        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(),
                (TaskClosure) factory -> {

                    // Every 5 minutes, same tenant loop as the certificate job, checking debug
                    // logging for each tenant.
                    for (final String tid : multitenancyInfoService.getEnabledTenantsWithMaster().keySet()) {
                        if (!MultitenancyInfoService.isEnabled(tid)) {
                            continue;
                        }
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                transporterService.checkAndDisableDebugLogging();
                                return null;
                            }
                        }.runAsSystemNoException(tid);
                    }
                });
    }
}
