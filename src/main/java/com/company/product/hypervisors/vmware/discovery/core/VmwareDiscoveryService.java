/*
 * Front door of VMware discovery. Most public methods hand their request to one injected operation
 * bean and return its result. Create, update, rollback, storage refresh, exists, isRunning and the
 * support report wrap any Throwable in VmwareDiscoveryServiceException; the rest let the
 * operation's exceptions through. exists and isRunning query the server over a new
 * ServiceInstance, while the support report reads only stored data. Discovery item refreshes can
 * instead run queued and report back through the request.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshEsxHostOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The VMware discovery: adds, edits and removes discovery items, refreshes their inventory and
 * runs the operations on their machines. Each call goes to the operation that does it.
 */
@Service("vmwareDiscoveryService")
public class VmwareDiscoveryService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Counts items, re-reads refreshed hosts and machines, and runs the read block of the support
     * report.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Runs the async discovery refreshes queued by enqueue.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshEsxHostOperation refreshEsxHostOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshVirtualMachinesOperation refreshVirtualMachinesOperation;
    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;
    @Autowired
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private AccountSavepointOperation accountSavepointOperation;
    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;
    @Autowired
    private SnapshotOperation snapshotOperation;
    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;

    /**
     * Any Throwable from the operation, errors included, comes back as
     * VmwareDiscoveryServiceException; update and rollback below do the same.
     */
    public VmwareDiscoveryItem create(CreateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    public VmwareDiscoveryItem update(UpdateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    public void rollback(VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * remove below calls only run, so any check before removal is up to the caller or to the
     * operation itself.
     */
    public OperationCheckResponse canRemove(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    public int getDiscoveryItemCount() {
        return gr.getInstanceCount(VmwareDiscoveryItem.class);
    }

    /**
     * An async request is queued and reports its outcome only through request.success() or
     * request.failure().
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        // A synchronous request runs on the caller's thread and its exceptions propagate; success
        // and failure are never called on that path.
        if (!request.isAsync()) {
            refreshDiscoveryItemOperation.run(request);
            return;
        }
        // The task name is the localised text of the key, looked up when the task is queued.
        enqueue("vmware.services.inventory.task.discovery", factory -> {
            try {
                refreshDiscoveryItemOperation.run(request);
                // success follows only a run that returned. Any Throwable goes to failure instead
                // and is not rethrown, so whoever queued the request learns of it only through
                // failure.
                request.success();
            } catch (Throwable t) {
                request.failure(t);
            }
        });
    }

    /**
     * Same sync and async split as refresh above, under its own task name key.
     */
    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
        if (!request.isAsync()) {
            refreshAllDiscoveryItemsOperation.run(request);
            return;
        }
        enqueue("vmware.services.inventory.task.discovery.all", factory -> {
            try {
                refreshAllDiscoveryItemsOperation.run(request);
                request.success();
            } catch (Throwable t) {
                request.failure(t);
            }
        });
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The account info is created on the calling thread when the task is queued, not when it
        // runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * There is no async path here; the operation does all the work on the caller's thread.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VmwareDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public EsxHost refresh(EsxHost host) throws VmwareDiscoveryServiceException {
        refreshEsxHostOperation.run(new RefreshEsxHostRequest(host));
        // Returns a fresh read by id instead of the argument, so callers get the stored state
        // after the refresh; the machine refresh below does the same.
        return gr.get(EsxHost.class, host.getId());
    }

    public VirtualMachine refresh(VirtualMachine vm, StopListener stopListener) throws VmwareDiscoveryServiceException {
        refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
        return gr.get(VirtualMachine.class, vm.getId());
    }

    /**
     * One operation call covers the whole list under one stop listener, unlike the progress
     * overload below, which goes machine by machine.
     */
    public void refresh(List<VirtualMachine> vms, StopListener stopListener) throws VmwareDiscoveryServiceException {
        refreshVirtualMachinesOperation.run(new RefreshVirtualMachinesRequest(vms, stopListener));
    }

    /**
     * Refreshes the machines and reports each one done to the listener.
     */
    public void refresh(List<VirtualMachine> vms, ProgressListener progressListener) throws VmwareDiscoveryServiceException {
        List<VirtualMachine> done = new ArrayList<>();
        for (VirtualMachine vm : vms) {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, progressListener));
            done.add(vm);
            // Progress scales to PROGRESS_10000 on high precision, else to 100, and the product
            // comes before the integer division: with 3 machines and 100 the reports are 33, 66
            // and 100. An empty list skips the loop, so nothing is reported and nothing is divided
            // by zero. A failing machine ends the loop, and the earlier reports stay sent.
            progressListener.report(done.size() * (progressListener.isHighPrecision() ? CommonConstants.PROGRESS_10000 : 100) / vms.size());
        }
    }

    /**
     * Any Throwable is wrapped in VmwareDiscoveryServiceException.
     */
    public Storage refresh(Storage storage) throws VmwareDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Only the power state is refreshed, through its own operation, and nothing is re-read
     * afterwards.
     */
    public void refreshVmPowerState(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        refreshVmPowerStateOperation.run(vm);
    }

    /**
     * True when the server still holds the machine.
     */
    public boolean exists(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        // Opens a new connection for this one question and closes it through try-with-resources,
        // even when the lookup fails.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            // The machine is looked up by its stored morId; a null name is taken to mean the
            // machine is gone.
            return VmwareUtils.createVm(vm.getMorId(), si).getName() != null;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * True when the server reports the machine powered on.
     */
    public boolean isRunning(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            // Missing runtime info counts as not running rather than as an error.
            VirtualMachineRuntimeInfo runtime = VmwareUtils.createVm(vm.getMorId(), si).getRuntime();
            // Only an exact match with POWER_STATE.ON gives true; every other converted state
            // gives false.
            return runtime != null && VmwareUtils.convertPowerState(runtime.getPowerState()).equals(VirtualMachine.POWER_STATE.ON);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * This method and the ones down to getVirtualMachines pass the request on unchanged and let
     * the operation's exceptions propagate unwrapped.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        destroyVirtualMachineOperation.run(request);
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
        accountSavepointOperation.run(request);
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
        changeVmPowerStateOperation.run(request);
    }

    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
        return snapshotOperation.run(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

    /**
     * One entry for each stored host: its sockets, the number of its machines and the newest virtual
     * hardware among them.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws VmwareDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // All reads happen inside one gr.read block; the response is filled from within it and
            // returned after it ends.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                for (EsxHost host : gr.getAll(EsxHost.class)) {
                    // The machines of a host are those whose host attribute equals this host.
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
                    // Starts at 0, which also stands for no known hardware version.
                    long hwVersion = 0;
                    for (VirtualMachine vm : vms) {
                        // A machine with no hwVersion counts as 0, so it never raises the maximum;
                        // versions 11, null and 13 give 13.
                        hwVersion = Math.max(hwVersion, vm.getHwVersion() == null ? 0 : vm.getHwVersion());
                    }
                    // A 0, from a host with no machines or none with a version, is reported as an
                    // empty string, not "0"; a missing socket count is reported as 0.
                    hostInfoList.add(new HostInfo()
                            .setHwVersion(hwVersion == 0 ? "" : String.valueOf(hwVersion))
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount())
                            .setVmCount(vms.size()));
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Throwable t) {
            // Any Throwable, a resolver failure included, reaches the caller as
            // VmwareDiscoveryServiceException.
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
