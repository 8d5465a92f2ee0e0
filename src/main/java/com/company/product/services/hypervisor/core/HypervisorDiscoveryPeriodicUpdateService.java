/*
 * Connects hypervisor discovery to the tenant lifecycle. Enabling the master tenant sets up
 * periodic updates, whose hook asks for a refresh of all hypervisors. After a normal tenant is
 * enabled, a task is queued under that tenant's system account, and that task queues a second one
 * that refreshes orphaned discovery items.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervisorDiscoveryPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // Only the master tenant schedules this, with the frequency taken from the
            // "system.discovery.frequency" setting.
            setupPeriodicUpdates(Lang.get("services.inventory.task.periodic.updates"), "system.discovery.frequency");
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isNormalTenant()) {
            String actionName = Lang.get("services.inventory.task.start.orphans");
            // The queued task only queues another task, so the orphan refresh runs as its own task
            // rather than inside this lifecycle call.
            taskExecutorService.queue(actionName, BasicAccountInfo.createSystem(request.getTid()), factory -> {
                handleTenantAfterStartup(request);
            });
        }
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The request is marked asynchronous and to be skipped when its lock cannot be taken.
        RefreshAllRequest op = (RefreshAllRequest) new RefreshAllRequest().setAsync(true).setSkipOnLockFail(true);
        hypervisorDiscoveryService.refreshAll(op);
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.inventory.auto.refresh.action.name");
    }

    private void handleTenantAfterStartup(TenantLifecycleRequest request) {
        // The tenant id is passed to Lang.get, so each tenant's task gets its own action name.
        String refreshOrphanAction = Lang.get("services.inventory.task.start.orphan", request.getTid());
        taskExecutorService.queue(refreshOrphanAction, BasicAccountInfo.createSystem(request.getTid()), factory -> {
            hypervisorDiscoveryService.refreshOrphanedDiscoveryItems(request.getReason());
        });
    }
}
