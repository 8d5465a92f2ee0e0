/*
 * Fronts the RMAN discovery operations for the rest of the product: each public method hands its
 * argument to one injected operation bean and adds no logic of its own. The exception is an item
 * refresh flagged async, which is wrapped in a task and queued on the TaskExecutorService. Only
 * the two request-based refreshes can run asynchronously; refreshing a single database, the orphan
 * refresh and the removal always run on the caller's thread. The private enqueue is the one place
 * tasks are queued.
 */
package com.company.product.hypervisors.oraclerman.discovery.core;

import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshOracleRmanDatabaseOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Oracle RMAN discovery: refreshes the discovery items and their databases and removes items. Each call goes to
 * the operation that does it.
 */
@Service
public class OracleRmanDiscoveryService {

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshOracleRmanDatabaseOperation refreshOracleRmanDatabaseOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * An asynchronous request is queued as a task and reports its end to the request's callbacks; a synchronous one
     * throws.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        if (request.isAsync()) {
            // Once the task is queued the method returns at once; any exception the operation
            // throws is caught inside the task and handed to request.failure, so it never reaches
            // the caller.
            enqueue("oracle.rman.services.inventory.task.discovery", factory -> {
                try {
                    refreshDiscoveryItemOperation.run(request);
                    // success runs only when run returned normally; catching Throwable means an
                    // Error is also reported through failure instead of being lost inside the
                    // task.
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            refreshDiscoveryItemOperation.run(request);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws OracleRmanDiscoveryServiceException {
        if (request.isAsync()) {
            // Same task pattern as the single-item refresh, under its own task name key.
            enqueue("oracle.rman.services.inventory.task.discovery.all", factory -> {
                try {
                    refreshAllDiscoveryItemsOperation.run(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            refreshAllDiscoveryItemsOperation.run(request);
        }
    }

    /**
     * Runs synchronously and is not tied to a request, so there are no callbacks; the reason is
     * passed through unchanged.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws OracleRmanDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public void refresh(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        // Always synchronous: the database is wrapped in a fresh request, so there is no async
        // flag to consult.
        refreshOracleRmanDatabaseOperation.run(new RefreshOracleRmanDatabaseRequest(database));
    }

    /**
     * Pairs with remove: both go to removeDiscoveryItemOperation, this one to its canRun check.
     */
    public OperationCheckResponse canRemove(OracleRmanDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(OracleRmanDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * The task name is a Lang key resolved to display text when the task is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        // BasicAccountInfo.create() is called here, on the caller's thread at queue time, not when
        // the task later runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
