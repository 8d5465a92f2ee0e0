/*
 * Routes Wasabi discovery requests to their operation beans. Create, update and rollback go to one
 * manage operation, and removal and its checks go to dedicated operations. Refreshes run either
 * inline or as queued background tasks. Create, update, rollback and refresh rewrap every
 * Throwable as WasabiDiscoveryServiceException, while canRemove, remove and
 * refreshOrphanedDiscoveryItems let exceptions through unchanged. The static host name override is
 * loaded on master-tenant startup, and only after that read does the service subscribe to the
 * setting changes that keep it current. Item and backup counts feed the configuration info
 * queries.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.dao.WasabiDiscoveryDao;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.wasabi.discovery.core.operations.RemoveDiscoveryItemRegionCheckOperation;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point of the Wasabi discovery. It also keeps WasabiUtils on the host name the setting
 * system.wasabi.override.hostname names, so every Wasabi endpoint can be pointed elsewhere.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WasabiDiscoveryService implements ConfigurationInfoIntegration, TenantLifecycleAware {

    /**
     * Queue for the async branches of refresh and refreshAll.
     */
    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired private RemoveDiscoveryItemRegionCheckOperation removeDiscoveryItemRegionCheckOperation;
    @Autowired private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired private WasabiDiscoveryDao wasabiDiscoveryDao;
    @Autowired private BackupObjectService backupObjectService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired private EventService eventService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The host name is global, so it is read once, on master-tenant startup.
        if (request.isStartup() && request.isMasterTenant()) {
            // With the null default, an unset setting stores null in overriddenHostname.
            WasabiUtils.overriddenHostname = settingsService.getStringValue(SettingsConstants.SYSTEM_WASABI_OVERRIDE_HOSTNAME, null);
            // Listeners are registered only on this path and after the initial read, so
            // onSettingChanged receives nothing before master-tenant startup.
            eventService.addListenersForInstance(this);
        }
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onSettingChanged(SettingChangedEvent event) {
        // Putting the constant first keeps an event with a null name from throwing.
        if (SettingsConstants.SYSTEM_WASABI_OVERRIDE_HOSTNAME.equals(event.getName())) {
            // The new value is stored as given, null or empty included, with no trimming or check.
            WasabiUtils.overriddenHostname = event.getNewValue();
        }
    }

    public WasabiDiscoveryItem create(CreateWasabiDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        // Catching Throwable turns errors and runtime exceptions as well into the single checked
        // WasabiDiscoveryServiceException.
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    /**
     * Shares the manage operation with create and wraps failures the same way.
     */
    public WasabiDiscoveryItem update(UpdateWasabiDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    public void rollback(WasabiDiscoveryItem di) throws WasabiDiscoveryServiceException {
        // A failed rollback is wrapped the same way as a failed create or update.
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(WasabiRegion region) throws HypervisorDiscoveryServiceException {
        // Not wrapped: exceptions from the region check reach the caller as thrown.
        return removeDiscoveryItemRegionCheckOperation.run(region);
    }

    public OperationCheckResponse canRemove(WasabiDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(WasabiDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Unlike create and update, failures are not rewrapped here.
        removeDiscoveryItemOperation.run(di);
    }

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws WasabiDiscoveryServiceException {
        // There is no try block, so only what the operation itself throws reaches the caller.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * An async request reports its outcome only through request.success() or request.failure().
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The key is resolved through Lang.get into the task name; the closure's factory
                // argument is unused.
                enqueue("wasabi.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // success is called only after run returns normally, and any Throwable
                        // goes to failure instead. As a result, the outer catch never sees errors
                        // from the queued run.
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                // In the synchronous path the outer catch rewraps run's errors, and neither
                // success nor failure is called on the request.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            // For an async request this only catches failures to queue the task.
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws WasabiDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Same pattern as refresh, with a separate task name key.
                enqueue("wasabi.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // True as soon as one discovery item exists; the count comes from the DAO within a
        // read-only transaction.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        try {
            // Any exception, checked ones included, is rethrown as an unchecked RuntimeException
            // that carries it as the cause.
            return backupObjectService.getCountByHvType(CommonConstants.HvType.WASABI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return wasabiDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        // Replicas are never counted for Wasabi.
        return 0;
    }

    private void enqueue(String taskNameKey, final TaskClosure closure) {
        // BasicAccountInfo.create() is evaluated here, on the caller's thread when the task is
        // queued, not when it runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
