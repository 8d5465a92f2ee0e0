/*
 * Fronts the Hyper-V discovery work: almost every public method forwards to one injected operation
 * bean, and a few read stored entities directly through gr. Refreshes of discovery items can run
 * asynchronously as queued tasks, whose closures report the result to the request's success and
 * failure callbacks. Host and machine refreshes look the entity up again by id after the
 * operation, so the caller receives the stored state instead of the object it passed in. The class
 * holds no state of its own beyond the injected beans.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.CreatePathOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshHypervHostOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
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
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Hyper-V discovery: refreshes the discovery items and their hosts, machines and paths, removes items, runs the
 * operations on the machines, and serves the jobs with target folders, accounting of replicas and their savepoints,
 * and the metadata kept with a backup. Each call goes to the operation that does it.
 */
@Service("hypervDiscoveryService")
public class HypervDiscoveryService {

    /**
     * Used for counts, for the lookups that follow host and machine refreshes, for the live
     * checks, and for the read block in collectSupportInformationForHosts.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by enqueue for asynchronous refreshes.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private CreatePathOperation createPathOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private AccountSavepointOperation accountSavepointOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RefreshHypervHostOperation refreshHypervHostOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;
    @Autowired
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;
    @Autowired
    private SnapshotOperation snapshotOperation;
    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;

    public int getDiscoveryItemCount() {
        // Counts every stored HypervDiscoveryItem, with no filter.
        return gr.getInstanceCount(HypervDiscoveryItem.class);
    }

    /**
     * An asynchronous request is queued as a task and reports its end to the request's callbacks; a synchronous one
     * throws.
     */
    public void refresh(RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
        // For an async request the method returns as soon as the task is queued, and the caller
        // learns the outcome only through the request's callbacks.
        if (request.isAsync()) {
            enqueue("hyperv.services.inventory.task.discovery", factory -> {
                try {
                    refreshDiscoveryItemOperation.run(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            // On this path neither success nor failure is called on the request.
            refreshDiscoveryItemOperation.run(request);
        }
    }

    public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {
        // Same async and sync split as the single-item refresh, under its own task name key.
        if (request.isAsync()) {
            enqueue("hyperv.services.inventory.task.discovery.all", factory -> {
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

    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervDiscoveryServiceException {
        // Always runs synchronously; there is no async option for orphaned items.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public HypervHost refresh(HypervHost host) throws HypervDiscoveryServiceException {
        refreshHypervHostOperation.run(new RefreshHypervHostRequest(host));
        // The caller gets the host as stored after the refresh, looked up by id, rather than the
        // argument object.
        return gr.get(HypervHost.class, host.getId());
    }

    public VirtualMachine refresh(VirtualMachine vm, StopListener stopListener) throws HypervDiscoveryServiceException {
        refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
        // As with hosts, the machine is looked up again by id after the operation.
        return gr.get(VirtualMachine.class, vm.getId());
    }

    public void refresh(Collection<VirtualMachine> vms, StopListener stopListener) throws HypervDiscoveryServiceException {
        // The batch form returns nothing, so callers that need the updated machines must look them
        // up again.
        refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(vms, stopListener));
    }

    public Storage refresh(Storage storage) throws HypervDiscoveryServiceException {
        // Returns whatever storage object the operation gives back.
        return refreshStorageOperation.run(storage);
    }

    /**
     * False when the host no longer holds the machine; other failures are thrown.
     */
    public boolean exists(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            // A null result from createVm also counts as absent.
            return HypervUtils.createVm(gr, vm) != null;
        } catch (Throwable t) {
            // Only a failure that resolveCondition classes as NOT_FOUND turns into false; any
            // other failure is wrapped and thrown.
            if (HypervUtils.resolveCondition(t) == Hierarchical.CONDITION.NOT_FOUND) {
                return false;
            }
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * True when the host reports the machine running.
     */
    public boolean isRunning(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            // Unlike exists, a missing machine is not turned into false here: every failure is
            // wrapped and thrown. Any power state other than ON gives false.
            return HypervUtils.resolvePowerState(HypervUtils.createVm(gr, vm)) == VmSummaryProvider.POWER_STATE.ON;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void refreshVmPowerState(VirtualMachine vm) throws HypervDiscoveryServiceException {
        refreshVmPowerStateOperation.run(vm);
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
        // Power changes run synchronously through the operation, with no queued task.
        changeVmPowerStateOperation.run(request);
    }

    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervDiscoveryServiceException {
        return snapshotOperation.run(request);
    }

    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        // Destruction is forwarded as given; this class adds no checks of its own.
        destroyVirtualMachineOperation.run(request);
    }

    public OperationCheckResponse canRemove(HypervDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Only asks whether removal may go ahead and removes nothing; remove performs the removal
        // through the same operation bean.
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(HypervDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * One entry a host: its sockets, its machines and the highest configuration version among them.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // All reads happen inside one gr.read block, and the lambda fills the response, which
            // is returned once the block completes.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                for (HypervHost host : gr.getAll(HypervHost.class)) {
                    // The machines whose host attribute is this host.
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
                    // Stays empty when the host has no machines or every machine's version is
                    // null.
                    String hwVersion = "";
                    for (VirtualMachine vm : vms) {
                        // Null versions are skipped. With versions 8.0, null and 9.0, hwVersion
                        // ends as 9.0, provided VersionComparator ranks 9.0 above 8.0.
                        if (vm.getHwVersion() != null && VersionComparator.compare(vm.getHwVersion(), hwVersion) > 0) {
                            hwVersion = vm.getHwVersion();
                        }
                    }
                    hostInfoList.add(new HostInfo()
                            .setHwVersion(hwVersion)
                            .setSocketCount(host.getSocketCount() == null ? 0 : host.getSocketCount())
                            .setVmCount(vms.size()));
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Throwable t) {
            // Any failure in the read, including one inside the lambda, is wrapped in the Hyper-V
            // exception.
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public CreatePathResponse createPath(CreatePathRequest request) throws HypervDiscoveryServiceException {
        // Job support calls are forwarded unchanged to their operations: target paths, accounting
        // of a replica machine, and accounting of its savepoints.
        return createPathOperation.run(request);
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
        accountSavepointOperation.run(request);
    }

    /**
     * The job facts a backup keeps with the savepoint of the machine.
     */
    public HypervMetadata collectVmMetadata(CreateSavepointMetadataRequest request) {
        // Built only from the request's fields, with no lookup and no checked exception; the
        // protected policy is converted to the plugin's SAVEPOINT_PROTECTED_POLICY type by
        // DtoHelperService.
        return new HypervMetadata()
                .setJobName(request.getJobName())
                .setJobUuid(request.getJobUuid())
                .setUseJobRetention(request.getUseJobRetention())
                .setExpired(request.getExpired())
                .setCopied(request.getCopied())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
    }

    /**
     * The task name is a Lang key resolved to display text when the task is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The account info is created at queue time with BasicAccountInfo.create() and is passed
        // to the task executor together with the closure.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
