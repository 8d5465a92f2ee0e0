/*
 * Routes Nutanix discovery calls either to an injected operation bean or to inline code that
 * reaches the cluster through NutanixUtils and the generic resolver. Refreshes of discovery items
 * can be queued on the task executor when the request asks for it; host and machine refreshes run
 * inline and then re-read the entity by id, so the caller gets the stored state. Power queries and
 * power changes work on the live machine fetched from the cluster, and every failure there is
 * wrapped in NutanixDiscoveryServiceException. Resolver reads and writes are done inside gr.read
 * and gr.write closures.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.ManageVmSnapshotOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshHostOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import nutanix.v2.ApiClient2;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Nutanix discovery: refreshes the discovery items and their hosts, machines and storage containers, removes
 * items, runs the power and snapshot actions on the machines, and serves the jobs, the transporter deployment, the
 * volatile objects and the usage report. Each call goes to the operation that does it.
 */
@Service("nutanixDiscoveryService")
public class NutanixDiscoveryService {

    /**
     * Resolver for stored entities; it is also handed to the NutanixUtils calls that look up live
     * machines and build API clients.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by enqueue to run asynchronous refreshes.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshHostOperation refreshHostOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private ManageVmSnapshotOperation manageVmSnapshotOperation;
    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;

    public int getDiscoveryItemCount() {
        // Counts the stored discovery items, not anything on the cluster.
        return gr.getInstanceCount(NutanixDiscoveryItem.class);
    }

    /**
     * An asynchronous request is queued as a task and reports its end to the request's callbacks; a synchronous one
     * throws.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        // In the async case the method returns as soon as the task is queued, so any failure of
        // the operation reaches the request's failure callback and never the caller; catching
        // Throwable routes errors there as well.
        if (request.isAsync()) {
            enqueue("nutanix.services.inventory.task.discovery", factory -> {
                try {
                    refreshDiscoveryItemOperation.run(request);
                    // Reported only after run returns normally, so success and failure are never
                    // both signalled.
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            // Synchronous path: exceptions propagate to the caller and the request's success and
            // failure callbacks are not called.
            refreshDiscoveryItemOperation.run(request);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        // Same async and sync split as the single-item refresh, under its own task name key.
        if (request.isAsync()) {
            enqueue("nutanix.services.inventory.task.discovery.all", factory -> {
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

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NutanixDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public NutanixHost refresh(NutanixHost host) throws NutanixDiscoveryServiceException {
        refreshHostOperation.run(new RefreshHostRequest(host));
        // The operation works on the request, so the host is read back by id to return what it
        // stored rather than the passed instance.
        return gr.get(NutanixHost.class, host.getId());
    }

    public VirtualMachine refresh(VirtualMachine vm, StopListener stopListener) throws NutanixDiscoveryServiceException {
        refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
        // Re-read by id for the same reason as the host refresh.
        return gr.get(VirtualMachine.class, vm.getId());
    }

    /**
     * Stops at the first machine that fails; the later ones are not refreshed.
     */
    public void refresh(List<VirtualMachine> vms, StopListener stopListener) throws NutanixDiscoveryServiceException {
        // Each machine gets its own request sharing the one stop listener; an empty list does
        // nothing.
        for (VirtualMachine vm : vms) {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
        }
    }

    public Storage refresh(Storage storage) throws NutanixDiscoveryServiceException {
        return refreshStorageOperation.run(storage);
    }

    /**
     * False when the cluster no longer holds the machine; other failures are thrown.
     */
    public boolean exists(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // Asks the cluster for the machine itself, so a stale stored machine still counts as
            // missing here.
            return NutanixUtils.getVm(gr, vm) != null;
        } catch (Throwable t) {
            // The throwable is classified by NutanixUtils; only NOT_FOUND becomes false, and every
            // other failure is wrapped and thrown.
            if (NutanixUtils.resolveVmCondition(t) == Hierarchical.CONDITION.NOT_FOUND) {
                return false;
            }
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public boolean isRunning(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // Any state that maps to something other than ON, for example OFF, gives false; a
            // failed lookup is wrapped and thrown, not taken as false.
            return NutanixUtils.fromNutanixPowerState(NutanixUtils.getVm(gr, vm).getPowerState()) == VmSummaryProvider.POWER_STATE.ON;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void refreshVmPowerState(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            // The live state is fetched before the write block, so the write closure only changes
            // local fields.
            VmSummaryProvider.POWER_STATE powerState = NutanixUtils.fromNutanixPowerState(NutanixUtils.getVm(gr, vm).getPowerState());
            gr.write(() -> {
                // The update goes to the instance reattached inside the write, not to the caller's
                // object; the updated time is set together with the state.
                VirtualMachine local = gr.reattach(vm);
                local.setPowerState(powerState).setUpdated(DatetimeUtils.getCurrentDatetime());
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Asks the cluster for the power transition; unless only initiating, waits for its task and fails when the task
     * does not succeed.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws NutanixDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            // The target state is converted to the Nutanix transition value; the cluster answers
            // with the uuid of the task carrying out the change.
            String taskUuid = new VmsApi(apiClient).setPowerState(vm.getUuid(), new CreateDtoUhuraVMPowerStateDTO()
                    .transition(NutanixUtils.toNutanixPowerState(request.getTargetPowerState()))).getTaskUuid();
            // With initiate-only the method returns once the cluster has accepted the request,
            // without knowing whether the change succeeded.
            if (!request.isInitiateOnly()) {
                // The wait reports progress to the request's listener and returns the task in its
                // final state.
                GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(taskUuid, request.getProgressListener(), apiClient);
                // Any status other than SUCCEEDED fails, using the reason the task gives.
                if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                    throw new NutanixDiscoveryServiceException(NutanixUtils.getTaskFailReason(task));
                }
            }
        } catch (NutanixDiscoveryServiceException e) {
            // Own exceptions are rethrown as they are, so the task failure is not wrapped a second
            // time below.
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws NutanixDiscoveryServiceException {
        // The snapshot action, its kind and its result are all handled by the operation.
        return manageVmSnapshotOperation.run(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws NutanixDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        destroyVirtualMachineOperation.run(request);
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    public OperationCheckResponse canRemove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // The check and the removal use the same operation bean; remove does not call canRemove
        // itself.
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * One entry a host: its sockets and its machines.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws NutanixDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // All hosts and their machine counts are read in one read closure. For example, a host
            // with no socket count and three stored machines gives an entry with an empty hardware
            // version, 0 sockets and 3 machines; no hosts gives an empty list.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                for (NutanixHost host : gr.getAll(NutanixHost.class)) {
                    hostInfoList.add(new HostInfo()
                            .setHwVersion("")
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount())
                            .setVmCount(gr.getInstanceCount(VirtualMachine.class, null, "nutanixHost", host)));
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The task name is a Lang key resolved to display text when the task is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        // Queued with the account info from BasicAccountInfo.create().
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
