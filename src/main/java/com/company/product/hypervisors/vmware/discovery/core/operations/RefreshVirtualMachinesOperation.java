/*
 * Refreshes a batch of virtual machines, grouped by datacenter so that each group uses one
 * endpoint lock and one connection. createVmRefreshInfo builds the groups in a single read
 * closure. run walks the groups and locks each one, and doRefresh resolves and re-discovers that
 * group's VMs in turn. A failure on one VM is marked on that VM and the group continues, while a
 * failed connection marks the whole group INACCESSIBLE. The request's stop listener is checked
 * before each VM.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshVirtualMachinesOperation")
public class RefreshVirtualMachinesOperation extends AbstractRefreshVirtualMachineOperation {

    public void run(final RefreshVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        try {
            // Keyed by datacenter id; a HashMap has no fixed order, so groups are refreshed in no
            // particular sequence.
            final Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> hostToVmList = createVmRefreshInfo(request.getVirtualMachines());
            for (final Long datacenterId : hostToVmList.keySet()) {
                boolean locked = false;
                final Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = hostToVmList.get(datacenterId);
                final VmwareHostInfo hostInfo = info.getOne();
                try {
                    // If the lock is not obtained for one group, run returns at once and the
                    // remaining groups are not refreshed.
                    if (!(locked = waitForLock(hostInfo.getHost(), request.getStopListener())))
                        return;
                    doRefresh(hostInfo, info.getTwo(), info.getThree(), request.getStopListener());
                } finally {
                    if (locked)
                        releaseLock(hostInfo.getHost());
                }
            }
        } catch (final VmwareDiscoveryServiceException t) {
            throw t;
        } catch (final Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private void doRefresh(final VmwareHostInfo hostInfo, final MergeVmDiscoveryContext context, final List<VirtualMachine> vmList, final StopListener stopListener) throws Exception {
        ServiceInstance si = null;

        try {
            Hierarchical.CONDITION condition = null;

            try {
                // Logged without an object prefix because this connection serves the whole group.
                alerter.l7info("vmware.refresh.virtual.machine.operation.proxy.transporter.info",
                        new Object[]{hostInfo.getProxyHostInfo()});
                si = VmwareUtils.createServiceInstance(hostInfo);
            } catch (final Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(vmList, condition);
                return;
            }

            for (final VirtualMachine vm : vmList) {
                // Stopping leaves the rest of this group unrefreshed; the finally blocks still
                // close si and release the lock.
                if (stopListener.isStopped()) return;
                final VirtualMachine virtualMachine = gr.reattach(vm);
                com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
                try {
                    vmwareVm = VmwareUtils.createVm(virtualMachine.getMorId(), si);
                    condition = VmwareUtils.resolveCondition(vmwareVm);

                } catch (final Throwable t) {
                    alerter.error(t);
                    condition = Hierarchical.CONDITION.INACCESSIBLE;
                    markAs(virtualMachine, condition);
                    continue;
                }

                if (condition == Hierarchical.CONDITION.NORMAL) {
                    try {
                        // There is no fault-tolerance branch here: every NORMAL VM goes through
                        // virtualMachineService.discover with the group's shared context.
                        final DiscoveryRequest discoveryRequest = new DiscoveryRequest(vmwareVm, context);
                        virtualMachineService.discover(discoveryRequest);
                    } catch (final Throwable t) {
                        markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    }
                } else {
                    markAs(virtualMachine, condition);
                }
            }
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * For example, VMs A and B in datacenter 1 and C in datacenter 2 give {1: [A, B], 2: [C]}.
     * Connection details and context are then built once per datacenter, not once per VM.
     */
    private Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> createVmRefreshInfo(final List<VirtualMachine> virtualMachines) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Map<Long, Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>>> datacenterToVmList = new HashMap<>();

                for (VirtualMachine vm : virtualMachines) {
                    // The reattached copy, not the caller's instance, goes into the group list.
                    vm = gr.reattach(vm);
                    final Datacenter datacenter = vm.getDatacenter();
                    Triplet<VmwareHostInfo, MergeVmDiscoveryContext, List<VirtualMachine>> info = datacenterToVmList.get(datacenter.getId());
                    // The first VM seen for a datacenter creates its group; later ones only append
                    // to it.
                    if (info == null) {
                        final VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                        final VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
                        info = new ImmutableTriplet<>(
                                hostInfo,
                                new MergeVmDiscoveryContext(
                                        discoveryItem,
                                        datacenter,
                                        isSkipTagDiscovery(discoveryItem)
                                ),
                                new ArrayList<>()
                        );
                        datacenterToVmList.put(datacenter.getId(), info);
                    }
                    info.getThree().add(vm);
                }

                return (T) datacenterToVmList;
            }
        });
    }
}
