/*
 * Fronts the S3-compatible discovery operations with one Spring service. Create, update and
 * rollback go to the manage operation, and refresh and refresh-all go to their operations either
 * inline or as queued tasks. Removal checks and removal go to the remove operations, and counts
 * come from the DAO and the backup object service. Failures from create, update, rollback and both
 * refresh methods come back as S3CompatibleDiscoveryServiceException, while the removal methods
 * let HypervisorDiscoveryServiceException through as thrown.
 */
package com.company.product.hypervisors.s3compatible.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.dao.S3CompatibleDiscoveryDao;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.ManageS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshAllS3CompatibleDiscoveryItemsOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RefreshS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RemoveS3CompatibleDiscoveryItemOperation;
import com.company.product.hypervisors.s3compatible.discovery.core.operations.RemoveS3CompatibleRegionOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean is exposed through a class-based scoped proxy, so callers hold a proxy subclass rather
 * than this instance directly.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class S3CompatibleDiscoveryService implements ConfigurationInfoIntegration {
    /**
     * Runs the closures built by refresh and refreshAll when a request asks for asynchronous
     * execution.
     */
    private final TaskExecutorService taskExecutorService;
    private final RefreshS3CompatibleDiscoveryItemOperation refreshDiscoveryItemOperation;
    private final ManageS3CompatibleDiscoveryItemOperation manageDiscoveryItemOperation;
    private final RemoveS3CompatibleDiscoveryItemOperation removeS3CompatibleDiscoveryItemOperation;
    private final RefreshAllS3CompatibleDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    private final BackupObjectService backupObjectService;
    private final S3CompatibleDiscoveryDao s3CompatibleDiscoveryDao;
    private final RemoveS3CompatibleRegionOperation removeS3CompatibleRegionOperation;

    /**
     * Configured means the DAO reports a positive count: 0 items gives false, and 1 or more gives
     * true. The count is read by calling getDiscoveryItemCount on this instance.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Catches every Throwable from the manage operation, Errors included, and rethrows it wrapped,
     * so callers see only S3CompatibleDiscoveryServiceException.
     */
    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Wraps failures the same way as create, but delegates to the update path of the same
     * operation with the same request type.
     */
    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates to the manage operation's rollback for the given item, and any Throwable it raises
     * comes back wrapped.
     */
    public void rollback(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch(Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped: whatever the refresh-all operation throws for orphaned items propagates
     * unchanged.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws S3CompatibleDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Asks the item-removal operation whether it can run for this item, without removing anything;
     * the overload below does the same for a region.
     */
    public OperationCheckResponse canRemove(S3CompatibleDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeS3CompatibleDiscoveryItemOperation.canRun(di);
    }

    public OperationCheckResponse canRemove(S3CompatibleRegion region) throws HypervisorDiscoveryServiceException {
        return removeS3CompatibleRegionOperation.canRun(region);
    }

    /**
     * Runs the removal directly on the caller's thread; unlike refresh, there is no async path
     * here.
     */
    public void remove(S3CompatibleDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeS3CompatibleDiscoveryItemOperation.run(di);
    }

    /**
     * With isAsync true, the refresh is queued and this method returns once queueing is done. The
     * outcome then reaches the caller only through request.success or request.failure, because the
     * closure catches every Throwable itself. With isAsync false, the operation runs inline,
     * success and failure are never called, and errors come back wrapped by the outer catch. In
     * the async case that catch only sees errors from queueing.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The factory argument supplied by the executor is not used, and success is called
                // only after run returns normally.
                enqueue("s3compatible.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async-or-inline split as refresh, using the refresh-all operation and its
     * own task name key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws S3CompatibleDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("s3compatible.services.inventory.task.discovery.all", factory -> {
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
            throw new S3CompatibleDiscoveryServiceException(t);
        }
    }

    /**
     * Counts backups of hypervisor type S3_COMPATIBLE. Any exception from the backup service is
     * rethrown as a RuntimeException, since this signature declares no checked exceptions.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.S3_COMPATIBLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return s3CompatibleDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * Reports no replicas; the value is a constant, not a lookup.
     */
    @Override
    public long getReplicaCount() {
        return 0;
    }

    /**
     * Resolves the localized task name from the key via Lang.get and queues the closure. The
     * account info is created at queue time, on the calling thread.
     */
    private void enqueue(String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * All eight collaborators arrive through this constructor and are stored as final fields; none
     * is checked for null here.
     */
    public S3CompatibleDiscoveryService(TaskExecutorService taskExecutorService, RefreshS3CompatibleDiscoveryItemOperation refreshDiscoveryItemOperation, ManageS3CompatibleDiscoveryItemOperation manageDiscoveryItemOperation, RemoveS3CompatibleDiscoveryItemOperation removeS3CompatibleDiscoveryItemOperation, RefreshAllS3CompatibleDiscoveryItemsOperation refreshAllDiscoveryItemsOperation, BackupObjectService backupObjectService, S3CompatibleDiscoveryDao s3CompatibleDiscoveryDao, RemoveS3CompatibleRegionOperation removeS3CompatibleRegionOperation) {
        this.taskExecutorService = taskExecutorService;
        this.refreshDiscoveryItemOperation = refreshDiscoveryItemOperation;
        this.manageDiscoveryItemOperation = manageDiscoveryItemOperation;
        this.removeS3CompatibleDiscoveryItemOperation = removeS3CompatibleDiscoveryItemOperation;
        this.refreshAllDiscoveryItemsOperation = refreshAllDiscoveryItemsOperation;
        this.backupObjectService = backupObjectService;
        this.s3CompatibleDiscoveryDao = s3CompatibleDiscoveryDao;
        this.removeS3CompatibleRegionOperation = removeS3CompatibleRegionOperation;
    }
}
