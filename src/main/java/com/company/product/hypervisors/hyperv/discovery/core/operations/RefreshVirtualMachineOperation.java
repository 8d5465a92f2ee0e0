/*
 * Refreshes one VM or a list of VMs, each under a lock keyed by the hostname that its
 * HypervService reports. The lock is released in the finally block only if it was acquired.
 * doRefresh looks the VM up by UUID on that host. If the VM is not found and is clustered, and the
 * owner node can be refreshed, the lookup is retried once on a newly built service. A successful
 * lookup feeds a VmDiscoveryRequest to virtualMachineService.discover, while any other outcome is
 * recorded as the VM's condition through markAs.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("HypervRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {
    
    public void run(RefreshVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        doRun(request.getVirtualMachine(), request.getStopListener());
    }   
    
    /**
     * VMs are refreshed one after another, so the first failure stops the rest of the list. Any
     * throwable, including a HypervDiscoveryServiceException, is wrapped again at this level.
     */
    public void run(RefreshVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
        try {
            for (VirtualMachine vm : request.getVirtualMachines()) {
                doRun(vm, request.getStopListener());
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
    
    private void doRun(VirtualMachine virtualMachine, StopListener stopListener) throws HypervDiscoveryServiceException {
        // Tracks whether waitForLock succeeded, so the finally block releases only a lock that
        // this call holds.
        boolean locked = false;
        String targetHostname = null;
        
        try {
            virtualMachine = gr.reattach(virtualMachine);            
            HypervService hypervService = HypervUtils.createHypervService(gr, virtualMachine);
            targetHostname = hypervService.getHost();
                    
            // When waitForLock returns false, the VM is left untouched and no release happens.
            if (!(locked = waitForLock(targetHostname, stopListener))) {
                return;
            }
            
            doRefresh(virtualMachine, hypervService);
        } catch (HypervDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        } finally {
            // If a failure happens before the hostname is resolved, locked is still false, so
            // releaseLock never sees a null hostname.
            if (locked) {
                releaseLock(targetHostname);
            }
        }
    }
    
    private void doRefresh(VirtualMachine vm, HypervService hypervService) throws HypervDiscoveryServiceException {
        try {        
            // Stays null unless one of the lookups succeeds; it is read only when condition is
            // NORMAL.
            Msvm_ComputerSystem hypervVm = null;
            CONDITION condition;
            
            // try to find VM on initially resolved node
            try {            
                hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                condition = CONDITION.NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                condition = HypervUtils.resolveCondition(t);
                markAs(vm, condition);
                if (condition != CONDITION.NOT_FOUND) {
                    throw new HypervDiscoveryServiceException(t);
                }
            }
            
            // migration causes VM to relocate to another node, so in case it has happened, try to discover VM again
            if (condition == CONDITION.NOT_FOUND && vm.getClustered() && virtualMachineService.refreshVmOwnerNode(vm)) {
                // The retry runs only for a clustered VM that was NOT_FOUND and whose
                // refreshVmOwnerNode call returned true. The service is rebuilt from the VM, while
                // the lock taken in doRun is still keyed by the first hostname.
                try {       
                    hypervService = HypervUtils.createHypervService(gr, vm);
                    hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                    condition = CONDITION.NORMAL;
                } catch (Throwable t) {
                    alerter.error(t);
                    condition = HypervUtils.resolveCondition(t);
                    markAs(vm, condition);
                    if (condition != CONDITION.NOT_FOUND) {
                        throw new HypervDiscoveryServiceException(t);
                    }
                }
            }
            
            // NORMAL here means one of the two lookups succeeded. Every other non-NOT_FOUND
            // outcome has already thrown.
            if (condition == CONDITION.NORMAL) {
                try {
                    // Copied into a final local because the anonymous closure below can capture
                    // only effectively final variables.
                    final Msvm_ComputerSystem finalHypervVm = hypervVm;
                    // The closure gathers the VM, its discovery item and its host, and stamps the
                    // start time when the request is built. The discovery itself runs after the
                    // closure returns.
                    VmDiscoveryRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            VirtualMachine localVm = gr.reattach(vm);
                            HypervDiscoveryItem di = gr.reattach(localVm.getDiscoveryItem());
                            HypervHost host = gr.reattach(localVm.getHost());
                            DateTime startTime = DatetimeUtils.getCurrentDatetime();
                            return (T) new VmDiscoveryRequest(di, host, finalHypervVm, startTime);
                        }
                    });
                    virtualMachineService.discover(discoveryRequest);
                } catch (Throwable t) {
                    // Any failure while building the request or discovering marks the VM
                    // INACCESSIBLE, whatever its cause.
                    markAs(vm, CONDITION.INACCESSIBLE);
                    throw new HypervDiscoveryServiceException(t);
                }
            } else {
                // Only NOT_FOUND reaches this branch. It was already stored in a catch block, so
                // this call records it again with a fresh updated time.
                markAs(vm, condition);
            }
        } catch (HypervDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
    
    /**
     * Sets the condition and the updated time on the object returned by gr.reattach, inside a
     * gr.write callback.
     */
    private void markAs(VirtualMachine virtualMachine, CONDITION condition) throws Exception {
        gr.write(() -> {
            VirtualMachine vmLocal = gr.reattach(virtualMachine);
            vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });        
    }
}
