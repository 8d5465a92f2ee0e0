/*
 * Refreshes virtual machines, one at a time or in batches. Each path first reads, inside a
 * gr.readAndReturn closure, the connection info for the VM's virtual center and a
 * MergeVmDiscoveryContext holding a discovery item and a map from MOR id to vApp. It then waits
 * for a lock keyed by the host name in that info and opens a vSphere ServiceInstance. It resolves
 * each VM's live condition and, when that condition is NORMAL, passes the VMware VM with the
 * context to VirtualMachineService.discover. Other conditions and failures are stamped onto the VM
 * through markAs. The single-VM path rethrows errors after marking, while the batch path marks the
 * failing VM and moves on.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Pair;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.StopListener;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.services.core.model.Hierarchical.CONDITION.INACCESSIBLE;
import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;

/**
 * Host virtual machine refresh operation.
 *
 */


@Component("VcloudRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshSourceItemOperation {

    /**
     * Runs the discovery for a VMware VM whose condition resolved to NORMAL.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    //---------------------------------------------------------------------------------------------
    //                                    Operation api
    //---------------------------------------------------------------------------------------------

    public void run(RefreshVirtualMachineRequest request) throws VcloudDiscoveryServiceException {
        // Both are declared before the try so finally knows whether a lock was taken and which one
        // to release; targetHostname stays null if building the info fails.
        boolean locked = false;
        String targetHostname = null;
        try {
            // The pair holds the connection info (getOne) and a context whose vApp map has only
            // this VM's MOR id.
            Pair<VcloudHypervisorHostInfo, MergeVmDiscoveryContext> info = createVmRefreshInfo(request.getVirtualMachine());
            targetHostname = info.getOne().getHost();
            // If waitForLock returns false, the VM is not refreshed and run returns without error.
            if ((locked = waitForLock(targetHostname, request.getStopListener()))) {
                doRefresh(info.getOne(), info.getTwo(), request.getVirtualMachine());
            }
        } catch (VcloudDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            if (locked) {
                releaseLock(targetHostname);
            }
        }
    }

    public void run(RefreshVirtualMachinesRequest request) throws VcloudDiscoveryServiceException {
        try {
            // All groups are built in one read closure before any lock is taken, so the whole
            // batch works from data read at that moment.
            Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> hostToVmList = createVmRefreshInfo(request.getVirtualMachines());
            for (Long vcId : hostToVmList.keySet()) {
                boolean locked = false;
                Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = hostToVmList.get(vcId);
                VcloudHypervisorHostInfo hostInfo = info.getOne();
                try {
                    // Each group holds its lock only while its VMs are refreshed; finally releases
                    // it before the next group waits.
                    if ((locked = waitForLock(hostInfo.getHost(), request.getStopListener()))) {
                        doRefresh(hostInfo, info.getTwo(), info.getThree(), request.getStopListener());
                    } else {
                        // A failed wait ends the whole batch and leaves later groups unrefreshed.
                        return;
                    }
                } finally {
                    if (locked) {
                        releaseLock(hostInfo.getHost());
                    }
                }
            }
        } catch (VcloudDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                   Operations helper api
    //---------------------------------------------------------------------------------------------

    private void doRefresh(VcloudHypervisorHostInfo hostInfo, MergeVmDiscoveryContext context, VirtualMachine vm) throws Exception {
        ServiceInstance si = null;
        try {
            // The VM is reattached before the remote calls so its MOR id can be read and markAs
            // receives this instance.
            VirtualMachine virtualMachine = gr.reattach(vm);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
            CONDITION condition = null;
            try {
                si = VcloudUtils.createServiceInstance(hostInfo);
                vmwareVm = VcloudUtils.createVm(virtualMachine.getMorId(), si);
                condition = VcloudUtils.resolveCondition(vmwareVm);
            } catch (Throwable t) {
                alerter.error(t);
                condition = INACCESSIBLE;
                markAs(virtualMachine, condition);
                throw new VcloudDiscoveryServiceException(t);
            }
            // Only a NORMAL VM is rediscovered; a discovery failure also marks it INACCESSIBLE and
            // is then rethrown.
            if (condition == NORMAL) {
                try {
                    DiscoverVmRequest discoverVmRequest = new DiscoverVmRequest(vmwareVm, context);
                    virtualMachineService.discover(discoverVmRequest);
                } catch (Throwable t) {
                    markAs(virtualMachine, INACCESSIBLE);
                    throw new VcloudDiscoveryServiceException(t);
                }
            } else {
                // Any other resolved condition is stored on the VM without calling discovery.
                markAs(virtualMachine, condition);
            }
        } finally {
            // The ServiceInstance is closed on every exit, including the rethrows above.
            if (si != null){
                si.close();
            }
        }
    }

    /**
     * One ServiceInstance is opened per virtual center group and shared by every VM in vmList.
     */
    private void doRefresh(VcloudHypervisorHostInfo hostInfo, MergeVmDiscoveryContext context, List<VirtualMachine> vmList, StopListener stopListener) throws Exception {
        ServiceInstance si = null;
        try {
            CONDITION condition = null;
            try {
                si = VcloudUtils.createServiceInstance(hostInfo);
            } catch (Throwable t) {
                alerter.error(t);
                condition = INACCESSIBLE;
                markAs(vmList, condition);
                return;
            }
            for (VirtualMachine vm : vmList) {
                // Checked between VMs, so a stop leaves the rest unrefreshed but still closes the
                // session here and releases the lock in run.
                if (stopListener.isStopped()) {    //    stop signal should be handled between long operations
                    return;
                }
                // This reattach is outside the per-VM try, so a failure here leaves the loop and
                // propagates to run, which wraps it.
                VirtualMachine virtualMachine = gr.reattach(vm);
                com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
                try {
                    vmwareVm = VcloudUtils.createVm(virtualMachine.getMorId(), si);
                    condition = VcloudUtils.resolveCondition(vmwareVm);
                } catch (Throwable t) {
                    alerter.error(t);
                    condition = INACCESSIBLE;
                    markAs(virtualMachine, condition);
                    continue;
                }
                if (condition == NORMAL) {
                    try {
                        DiscoverVmRequest discoverVmRequest = new DiscoverVmRequest(vmwareVm, context);
                        virtualMachineService.discover(discoverVmRequest);
                    } catch (Throwable t) {
                        markAs(virtualMachine, INACCESSIBLE);
                    }
                } else {
                    markAs(virtualMachine, condition);
                }
            }
        } finally {
            if (si != null){
                si.close();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                     Refresh info helper api
    //---------------------------------------------------------------------------------------------

    private Pair<VcloudHypervisorHostInfo, MergeVmDiscoveryContext> createVmRefreshInfo(final VirtualMachine vm) throws Exception {
        // The discovery item here comes from the VM itself, whereas the batch path takes it from
        // the virtual center; the vApp map holds one entry, from this VM's MOR id to its vApp.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings({"unchecked"})
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(vm);
                VirtualCenter vc = localVm.getVirtualCenter();
                VcloudDiscoveryItem discoveryItem = localVm.getDiscoveryItem();
                VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                Map<String, Vapp> vmToVappMap = new HashMap<>();
                vmToVappMap.put(localVm.getMorId(), localVm.getVapp());
                return (T)new ImmutablePair<>(hostInfo, new MergeVmDiscoveryContext(discoveryItem, vmToVappMap));
            }
        });
    }

    /**
     * Groups VMs by VirtualCenter id, reattaching each inside the closure. Host info and context
     * are built once, when a center is first seen. Every VM of that center is appended to its list
     * and its vApp is added to the center's vApp map.
     */
    private Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>>
    createVmRefreshInfo(final List<VirtualMachine> virtualMachines) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings({"unchecked"})
            public <T> T execute() throws Exception {
                Map<Long, Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> vcToVmList = new HashMap<>();
                for (VirtualMachine vm : virtualMachines) {
                    vm = gr.reattach(vm);
                    VirtualCenter vc = vm.getVirtualCenter();
                    Triplet<VcloudHypervisorHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info;
                    // Example: VMs a and c on center 7 and b on center 9. Here a creates entry 7,
                    // b creates entry 9 and c finds entry 7, giving lists [a, c] and [b].
                    if ((info = vcToVmList.get(vc.getId())) == null) {
                        VcloudDiscoveryItem discoveryItem = vc.getDiscoveryItem();
                        VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                        info = new ImmutableTriplet<>(hostInfo, new MergeVmDiscoveryContext(discoveryItem, new HashMap<>()), new ArrayList<>());
                        vcToVmList.put(vc.getId(), info);
                    }
                    info.getThree().add(vm);
                    // The vApp map in the shared context covers every VM of the group; if two VMs
                    // share a MOR id, only the later one's vApp remains.
                    info.getTwo().getVapps().put(vm.getMorId(), vm.getVapp());
                }
                return (T)vcToVmList;
            }
        });
    }
}
