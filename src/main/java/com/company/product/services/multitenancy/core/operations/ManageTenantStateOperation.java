/*
 * Every state change keeps one order: register the tenant, run the enable plan, flag it enabled,
 * send an event, then run the after-enable step; disabling mirrors this without registering. The
 * running flag is checked first, so starting a running tenant or stopping a stopped one does
 * nothing. enable() also takes the tenant's lock and stores the new state through TenantService,
 * while setEnabledState and startup change only the running state. alerter, gr, lockService and
 * enqueue are inherited.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.event.MasterTenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.MasterTenantEnabledEvent;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantEnabledEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Starts and stops tenants: the master tenant at startup and on database switches, the other
 * tenants on request. Starting runs the tenant's enable plan and then marks it enabled in
 * {@link MultitenancyInfoService}; stopping runs the disable plan and marks it disabled.
 *
 * Tenant records live in the master tenant's database, so they are read there.
 */
@Component
public class ManageTenantStateOperation extends AbstractTenantOperation {

    /**
     * What kept the master tenant from starting, null while there was no such failure. The
     * loading page reports it.
     */
    public static volatile Exception startupException;

    @Autowired
    private TenantInitializationService tenantInitializationService;

    @Autowired
    private TenantService tenantService;

    /**
     * Only used for listing enabled tenants in setEnabledState; state checks go through the static
     * methods.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Starts the master tenant, then in multitenancy mode the tenants stored as enabled. A failure
     * of the master tenant is kept in startupException.
     */
    public void enableOnStartup() {
        // If the master fails, startup stops here and no other tenant is tried.
        try {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
                }
            }.runAsMasterSystem();
        } catch (Exception e) {
            // Set only in this class and never cleared here.
            startupException = e;
            alerter.error(e);
            return;
        }

        // Outside multitenancy mode only the master runs.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // A tenant that fails to start is alarmed inside and the loop goes on with the
                    // others.
                    startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
                }
            }.runAsMasterSystemNoException();
        }
    }

    public void setMasterTenantState(boolean enable, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        String tid = MultitenancyConstants.MASTER_TENANT_IDENTIFIER;
        TenantInfo master = TenantInfo.createMasterTenant(false);
        try {
            if (enable) {
                // Already running, so the enable plan is not run again and no event is sent.
                if (MultitenancyInfoService.isMasterTenantEnabled()) {
                    return;
                }
                // Replaces any earlier master entry with the freshly built one.
                MultitenancyInfoService.register(master);
                tenantInitializationService.runEnable(tid, master.getName(), false, null, reason);
                // Reached only when runEnable returned; if it throws, no flag change and no
                // enabled event follow.
                MultitenancyInfoService.setEnabled(tid, true);
                alerter.eventInfo(EventConstants.SOURCE.MT, new MasterTenantEnabledEvent(reason));
                // Runs once the master counts as enabled, so code it calls sees
                // isMasterTenantEnabled as true.
                tenantInitializationService.runAfterEnable(tid, master.getName(), false, null, reason);
            } else {
                if (!MultitenancyInfoService.isMasterTenantEnabled()) {
                    return;
                }
                // The disable plan runs while the master still counts as enabled; the flag drops
                // only after it returns.
                tenantInitializationService.runDisable(tid, master.getName(), false, null, reason);
                MultitenancyInfoService.setEnabled(tid, false);
                alerter.eventInfo(EventConstants.SOURCE.MT, new MasterTenantDisabledEvent(reason));
                tenantInitializationService.runAfterDisable(tid, master.getName(), false, null, reason);
            }
        } catch (MultitenancyServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Any other throwable, errors included, is wrapped, so callers handle only
            // MultitenancyServiceException.
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Enables or disables one tenant under its lock, and stores the new state with the tenant.
     */
    public void enable(EnableTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                // Queued work reports through request.success or request.failure instead of
                // throwing; only a failure to enqueue reaches the caller.
                enqueue(request.isEnable() ? "services.mt.task.enable.name" : "services.mt.task.disable.name", factory -> {
                    try {
                        doEnable(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doEnable(request);
            }
        } catch (MultitenancyServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private void doEnable(EnableTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;
        boolean enable = request.isEnable();
        // Reattached twice: here to have a record to lock, and again once the lock is held, so the
        // state work reads the record as loaded under the lock.
        Tenant tenant = gr.reattach(request.getTenant());
        try {
            lock = lockExclusively(tenant, toLockOwner(Lang.get(enable ? "services.mt.lock.enable" : "services.mt.lock.disable")),
                    enable ? LockingConstants.LOCK_REASON.ENABLE : LockingConstants.LOCK_REASON.DISABLE);
            tenant = gr.reattach(tenant);
            if (enable) {
                startTenant(tenant, request.getReason());
            } else {
                stopTenant(tenant, request.getReason());
            }
            // Stored only after start or stop succeeded, so a failure leaves the stored state
            // unchanged.
            tenantService.setEnabled(tenant, enable, request.getReason());
        } catch (Throwable t) {
            // Any failure, the lock attempt included, raises an alarm saying whether it was an
            // enable or a disable.
            alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, Utils.getDescription(t), enable));
            throw new MultitenancyServiceException(t);
        } finally {
            // Runs on every path; lock is still null when lockExclusively threw, and unlock then
            // receives null.
            lockService.unlock(lock);
        }
    }

    /**
     * Starts or stops the requested tenants, or all known ones when none are named; only the
     * running state changes, not the stored one. Unless failOnError is set, a failing tenant is
     * reported and the others go on.
     */
    public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
        List<String> tids = new ArrayList<>();
        // Named UUIDs win; otherwise enabling targets every stored tenant and disabling every
        // enabled tenant but the master, remote ones included.
        if (request.getTargetTenantUuids() != null) {
            tids.addAll(request.getTargetTenantUuids());
        } else if (request.isEnable()) {
            gr.getAll(Tenant.class).forEach(tenant -> tids.add(tenant.getUuid()));
        } else {
            tids.addAll(multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet());
        }
        for (String tid : tids) {
            Tenant tenant = null;
            try {
                tenant = gr.getByUuid(Tenant.class, tid);
                // A UUID with no stored record is skipped without a report.
                if (tenant == null) {
                    continue;
                }
                if (request.isEnable()) {
                    startTenant(tenant, request.getReason());
                } else {
                    stopTenant(tenant, request.getReason());
                }
            } catch (Throwable t) {
                // When the lookup itself failed there is no tenant to name, so only the log or the
                // rethrow follows.
                if (tenant != null) {
                    alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, Utils.getDescription(t), request.isEnable()));
                }
                // The loop stops at the first failure; tenants already handled keep their new
                // running state.
                if (request.isFailOnError()) {
                    throw new MultitenancyServiceException(t);
                }
                alerter.error(t);
            }
        }
    }

    /**
     * Registers the stored tenants not known yet and starts those stored as enabled that do not
     * run. Failures are reported per tenant.
     */
    public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        List<Tenant> tenants;
        try {
            tenants = gr.getAll(Tenant.class);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
        for (Tenant tenant : tenants) {
            // Unknown tenants are registered disabled, so the listings include them even if they
            // are never started.
            if (multitenancyInfoService.getTenantInfo(tenant.getUuid()) == null) {
                MultitenancyInfoService.register(new TenantInfo(new TenantInfo(tenant), false));
            }
            // A missing state info or a null flag counts as disabled.
            boolean storedEnabled = tenant.getStateInfo() != null && Boolean.TRUE.equals(tenant.getStateInfo().getEnabled());
            // Running tenants are skipped, so calling this again after a partial startup starts
            // only those left.
            if (storedEnabled && !MultitenancyInfoService.isEnabled(tenant.getUuid())) {
                try {
                    startTenant(tenant, reason);
                } catch (Throwable t) {
                    // Only an alarm; the loop goes on with the next tenant.
                    alerter.alarmError(EventConstants.SOURCE.MT, new TenantEnableDisableFailedAlarm(tenant, Utils.getDescription(t), true));
                }
            }
        }
    }

    private void startTenant(Tenant tenant, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        String tid = tenant.getUuid();
        if (MultitenancyInfoService.isEnabled(tid)) {
            return;
        }
        // Replaces any older entry with one built from the stored record, disabled, so a retry
        // after a failed plan starts fresh.
        MultitenancyInfoService.register(new TenantInfo(new TenantInfo(tenant), false));
        tenantInitializationService.runEnable(tid, tenant.getName(), tenant.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
        // If runEnable threw, this is skipped and the tenant stays registered but disabled.
        MultitenancyInfoService.setEnabled(tid, true);
        alerter.eventInfo(EventConstants.SOURCE.MT, new TenantEnabledEvent(tenant));
        // The tenant already counts as enabled here; if this step throws, it stays enabled while
        // the caller sees a failure.
        tenantInitializationService.runAfterEnable(tid, tenant.getName(), tenant.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
    }

    private void stopTenant(Tenant tenant, MultitenancyConstants.STATE_CHANGE_REASON reason) throws MultitenancyServiceException {
        String tid = tenant.getUuid();
        // Unknown tenants count as not running and are left alone.
        if (!MultitenancyInfoService.isEnabled(tid)) {
            return;
        }
        tenantInitializationService.runDisable(tid, tenant.getName(), tenant.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
        // The entry is kept, flagged disabled, rather than unregistered.
        MultitenancyInfoService.setEnabled(tid, false);
        alerter.eventInfo(EventConstants.SOURCE.MT, new TenantDisabledEvent(tenant));
        tenantInitializationService.runAfterDisable(tid, tenant.getName(), tenant.isRemoteTenant(), tenant.getLicenseAllocationInfo(), reason);
    }
}
