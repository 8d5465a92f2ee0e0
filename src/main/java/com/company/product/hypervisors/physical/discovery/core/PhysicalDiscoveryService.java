/*
 * Runs physical discovery requests by handing each one to a single injected operation. Refresh
 * requests run on the caller's thread, or, when the request is async, as a task queued through
 * enqueue. A queued task reports its end only through the request's success and failure callbacks.
 * The GenericResolver counts machines, re-reads a refreshed machine and reads the data for the
 * support listing. The remaining calls delegate directly and surface the operation's exception to
 * the caller.
 */
package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshPhysicalMachineOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The physical machine discovery: refreshes the discovery items and their machines and removes items. Each call goes
 * to the operation that does it.
 */
@Service
public class PhysicalDiscoveryService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshPhysicalMachineOperation refreshPhysicalMachineOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Counts every stored PhysicalMachine, across all discovery items.
     */
    public int getTotalNumberOfDiscoveredPhysicalMachines() {
        return gr.getInstanceCount(PhysicalMachine.class);
    }

    /**
     * An asynchronous request is queued as a task and reports its end to the request's callbacks; a synchronous one
     * throws.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        // The async branch returns as soon as the task is queued. Errors from the operation then
        // never reach the caller; they reach only request.failure.
        if (request.isAsync()) {
            enqueue("physical.services.inventory.task.discovery", factory -> {
                try {
                    refreshDiscoveryItemOperation.run(request);
                    // success is called only when run returns normally. Any Throwable, Errors
                    // included, goes to failure instead, so exactly one callback fires per queued
                    // run.
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            refreshDiscoveryItemOperation.run(request);
        }
    }

    /**
     * Follows the same async and sync split as the single-item refresh, under its own task name
     * key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        if (request.isAsync()) {
            enqueue("physical.services.inventory.task.discovery.all", factory -> {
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
     * Always runs on the caller's thread, whatever the request settings elsewhere.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public PhysicalMachine refresh(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        // The machine must already have an id, since it is re-read by that id afterwards.
        refreshPhysicalMachineOperation.run(new RefreshPhysicalMachineRequest(pm));
        // Returns the stored state read after the operation, not the instance passed in, so
        // changes the operation saved are visible to the caller.
        return gr.get(PhysicalMachine.class, pm.getId());
    }

    public OperationCheckResponse canRemove(PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * One entry a machine: its processor sockets.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws PhysicalDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // All machines are listed inside one gr.read closure. The response is filled in there
            // and returned once the closure ends.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                for (PhysicalMachine pm : gr.getAll(PhysicalMachine.class)) {
                    // Each machine yields one entry. For example, a machine with two CPU entries
                    // gives socket count 2, an empty hardware version and vm count 1. A machine
                    // whose CPU list is null counts as 0 sockets.
                    hostInfoList.add(new HostInfo()
                            .setHwVersion("")
                            .setSocketCount(pm.getCpus() == null ? 0 : pm.getCpus().size())
                            .setVmCount(1));
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Throwable t) {
            // Any failure, including one from the read itself, reaches the caller as a
            // PhysicalDiscoveryServiceException.
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * The task name is a Lang key resolved to display text when the task is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task runs with account info created at queue time, on the queuing thread.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
