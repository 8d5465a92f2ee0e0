/*
 * Keeps each tenant's alarm statistics current and refreshes patches for tenants being enabled,
 * reacting to tenant lifecycle events. When the master tenant is enabled in multitenant mode, a
 * unique periodic task is queued to run every 30 seconds. Each run fetches alarm counts per tenant
 * resource once, then for every enabled tenant gets the alarm counts from inside it and stores
 * both in its StatsInfo. After a non-master tenant is enabled, a one-off task asks tenant
 * discovery to update its patches.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityByTypeResponse;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantStatsUpdater implements TenantLifecycleAware {
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;
    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;
    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant's enable starts the refresh schedule, and outside multitenant
        // mode it does not start at all.
        if (request.isMasterTenant()) {
            if (!VersionService.isMultitenantMode()) {
                return;
            }

            String name = Lang.get("services.mt.updater.task.refresh");
            // Uses queueUnique with a silent periodical schedule every 30 seconds and runNow, so
            // the first refresh starts at once; each call gives the schedule a fresh random UUID.
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.SECOND, 30, null).beSilent().runNow(),
                    (TaskClosure) factory -> runUpdates());
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Patch updates run as master system in a background task, one per non-master tenant
        // enable, keyed by the request's tid.
        if (!request.isMasterTenant()) {
            taskExecutorService.queue(Lang.get("services.mt.tenant.update.patches"), BasicAccountInfo.createMasterSystem(), factory -> updatePatches(request.getTid()));
        }
    }

    private void runUpdates() {
        // Each run first checks that the master tenant is enabled; otherwise it does nothing and
        // waits for the next tick.
        if (!MultitenancyInfoService.isMasterTenantEnabled()) {
            return;
        }

        DateTime now = DatetimeUtils.getCurrentDatetime();
        CountByAlarmSeverityByTypeResponse stats;
        try {
            // Outside counts are the alarms about resources of the tenant type, fetched once per
            // run for all tenants. If the fetch fails, the error is alerted and the whole run is
            // skipped.
            stats = this.eventDataMiningService.getCountByAlarmSeverity(ResourceConstants.TYPE.TENANT);
        } catch (EventServiceException e) {
            alerter.error(e);
            return;
        }

        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalAndRemoteTenants();
        for (TenantInfo ti : enabledTenants.values()) {
            // Each tenant is checked again through the static isEnabled, so a tenant that is no
            // longer enabled is skipped even though it is in the map.
            if (!MultitenancyInfoService.isEnabled(ti.getIdentifier())) {
                continue;
            }

            // The stats map is keyed by tenant id; a tenant with no entry gets a null holder,
            // which update treats as zero outside errors and warnings.
            update(ti, stats.getStats().get(ti.getTenantId()), now);
        }
    }

    private void update(TenantInfo tenantInfo, @N CountHolder countHolder, DateTime now) {
        // Inside counts come from one of three sources: a connected remote tenant gets them from
        // the preload service, a disconnected one gets an empty CountHolder, and a local tenant
        // runs the count as system in its own context. The null check below covers a local count
        // that comes back null, in which case nothing is stored.
        CountByAlarmSeverityResponse response = tenantInfo.isRemoteTenant() ?
                (this.remoteTenantConnectionInfoService.isConnected(tenantInfo.getIdentifier()) ? this.mspPreLoadService.getCountByAlarmSeverity(tenantInfo.getIdentifier()) :
                        new CountByAlarmSeverityResponse(new CountHolder()))
                :
                (CountByAlarmSeverityResponse) new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        T t = (T) TenantStatsUpdater.this.eventDataMiningService.getCountByAlarmSeverity();
                        return t;
                    }
                }.runAsSystemNoException(tenantInfo.getIdentifier());

        if (response != null) {
            Tenant tenant = this.gr.get(Tenant.class, tenantInfo.getTenantId());
            // Alarm state is ERROR if either side has errors, else WARNING if either side has
            // warnings, else OK. For example, 0 inside errors and 2 inside warnings with a null
            // outside holder store outside 0 and 0 and state WARNING.
            tenant.getStatsInfo()
                    .setInsideErrors(response.getStats().getError())
                    .setInsideWarnings(response.getStats().getWarning())
                    .setOutsideErrors(countHolder == null ? 0L : countHolder.getError())
                    .setOutsideWarnings(countHolder == null ? 0L : countHolder.getWarning())
                    .setAlarmState((countHolder != null && countHolder.getError() > 0L) || response.getStats().getError() > 0L ? StatsInfo.ALARM_STATE.ERROR :
                            (countHolder != null && countHolder.getWarning() > 0L) || response.getStats().getWarning() > 0L ? StatsInfo.ALARM_STATE.WARNING : StatsInfo.ALARM_STATE.OK
                    )
                    .setUpdated(now);
            // Only the StatsInfo is saved, not the tenant entity itself.
            this.gr.save(tenant.getStatsInfo());
        }
    }

    private void updatePatches(String tid) {
        try {
            // Failures are alerted and not rethrown, so a failed patch update does not propagate
            // out of the queued task.
            this.tenantDiscoveryService.updatePatches(tid);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }
}
