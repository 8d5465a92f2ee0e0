/*
 * Refreshes a single virtual machine from its live vSphere endpoint while holding a lock on that
 * endpoint's host. run builds the connection details and a merge discovery context in a read
 * closure, then waits for the lock. doRefresh connects, resolves the VM's condition, and either
 * re-discovers the VM or records the condition. A fault-tolerance primary is discovered through
 * FaultToleranceService with the open connection; any other VM goes through virtualMachineService.
 * Unlike the ESX host refresh, a failed connection is thrown to the caller after the VM is marked
 * INACCESSIBLE.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Options;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {
    @Autowired FaultToleranceService faultToleranceService;

    public void run(final RefreshVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        // Set only once the lock is obtained, so the finally block releases only a lock this call
        // holds; targetHostname sits outside the try for the same block.
        boolean locked = false;
        String targetHostname = null;

        try {
            final Pair<VmwareHostInfo, MergeVmDiscoveryContext> info = createVmRefreshInfo(request.getVirtualMachine());
            targetHostname = info.getOne().getHost();
            // The lock is keyed by the endpoint host name from the connection details, not by the
            // VM. When waitForLock returns false, run returns quietly without refreshing or
            // throwing.
            if (!(locked = waitForLock(targetHostname, request.getStopListener()))) {
                return;
            }
            doRefresh(info.getOne(), info.getTwo(), request.getVirtualMachine());
        } catch (final VmwareDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            if (locked) {
                releaseLock(targetHostname);
            }
        }
    }

    /**
     * Failures are recorded on the VM as INACCESSIBLE and thrown wrapped; a resolved non-NORMAL
     * condition is recorded without an error.
     */
    private void doRefresh(final VmwareHostInfo hostInfo, final MergeVmDiscoveryContext context, final VirtualMachine vm) throws Exception {
        ServiceInstance si = null;
        try {
            final VirtualMachine virtualMachine = gr.reattach(vm);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
            Hierarchical.CONDITION condition = null;

            alerter.l7info(
                Options.prefixedBy(new Identifiable[]{vm}),
                "vmware.refresh.virtual.machine.operation.proxy.transporter.info",
                new Object[]{hostInfo.getProxyHostInfo()}
            );
            try {
                si = VmwareUtils.createServiceInstance(hostInfo);
                vmwareVm = VmwareUtils.createVm(virtualMachine.getMorId(), si);
                condition = VmwareUtils.resolveCondition(vmwareVm);

            } catch (final Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
                markAs(virtualMachine, condition);
                throw new VmwareDiscoveryServiceException(t);
            }

            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    final VirtualMachineConfigInfo config = vmwareVm.getConfig();
                    // A null config skips the fault-tolerance check and takes the ordinary
                    // discovery path. Only FT info of the primary type sends the VM to
                    // FaultToleranceService, which also receives the open connection.
                    if (config != null && (config.getFtInfo() instanceof FaultTolerancePrimaryConfigInfo)) {
                        faultToleranceService.discoverFaultToleranceVms(vmwareVm, context, si);
                    } else {
                        final DiscoveryRequest discoveryRequest = new DiscoveryRequest(vmwareVm, context);
                        virtualMachineService.discover(discoveryRequest);
                    }
                } catch (final Throwable t) {
                    markAs(virtualMachine, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VmwareDiscoveryServiceException(t);
                }
            } else {
                markAs(virtualMachine, condition);
            }
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Builds the connection details and a MergeVmDiscoveryContext from the VM's datacenter and its
     * discovery item in one read closure. The skip-tag flag is taken from that same item.
     */
    private Pair<VmwareHostInfo, MergeVmDiscoveryContext> createVmRefreshInfo(final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final VirtualMachine localVm = gr.reattach(vm);
                final Datacenter datacenter = localVm.getDatacenter();
                final VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                final VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
                return (T) new ImmutablePair<>(
                    hostInfo,
                    new MergeVmDiscoveryContext(
                        discoveryItem,
                        datacenter,
                        isSkipTagDiscovery(discoveryItem)
                    )
                );
            }
        });
    }
}
