/*
 * Keeps the VMware side of transporter host records in step with the virtual machine each one runs
 * on. Each method passes its entity argument through gr.reattach before touching related data, and
 * catches any Throwable, checked or not, to rethrow it as TransporterHostServiceException.
 * updateDeploymentInfo points a host at a new VM and clears its placement details. updateHostInfo
 * refreshes the stored address from the VM's primary IP. getTransportersByDi filters the list from
 * getVmwareTransporters by discovery item.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmwareTransporterHostService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Rolls back on any Throwable, not only unchecked ones, and joins a transaction already open
     * in the caller.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
    public TransporterHost updateDeploymentInfo(TransporterHost th, VirtualMachine vm, String username, String password) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // Replaces the VM and credentials, clears the downloaded flag and sets the ESX host,
            // cluster, network and datastore to null in one chain, which depends on each setter
            // returning the deployment info. A host with no deployment info fails here with a
            // NullPointerException, which the catch below wraps.
            th.getVmwareDeploymentInfo().setVm(vm).setUsername(username).setPassword(password).setWasInfoDownloaded(false).setEsxHost(null).setCluster(null).setNetwork(null).setDatastore(null);
            // The address is set from the VM's primary IP whatever that call returns, with no
            // empty check, unlike updateHostInfo.
            th.setHost(virtualMachineService.getPrimaryIpAddress(vm));
            gr.saveAndFlush(th);
            return th;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
    public void updateHostInfo(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            VmwareDeploymentInfo vmwareDeploymentInfo = th.getVmwareDeploymentInfo();
            // A host with no deployment info, or deployment info with no VM, is left untouched and
            // nothing is saved.
            VirtualMachine vm = vmwareDeploymentInfo != null ? vmwareDeploymentInfo.getVm() : null;
            if (vm != null) {
                boolean hasChanges = false;
                String newAddress = virtualMachineService.getPrimaryIpAddress(vm);
                if (!StringUtils.isEmpty(newAddress) && !newAddress.equals(th.getHost())) {
                    th.setHostNoRollback(newAddress);
                    hasChanges = true;
                }
                if (hasChanges) {
                    gr.saveAndFlush(th);
                }
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Read-only transaction, so both the reattach and the listing below run inside it.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            // Loads every VMware transporter and filters in memory, so cost grows with the total
            // count rather than with the matches.
            List<TransporterHost> allVmwareTransporters = getVmwareTransporters();
            for (TransporterHost th : allVmwareTransporters) {
                VmwareDeploymentInfo vmwareDeploymentInfo = th.getVmwareDeploymentInfo();
                // Entries without deployment info or without a discovery item are skipped.
                // Matching uses sharesSameDiscoveryItem on the reattached argument rather than
                // equals.
                if (vmwareDeploymentInfo != null && vmwareDeploymentInfo.getDi() != null && di.sharesSameDiscoveryItem(vmwareDeploymentInfo.getDi())) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Carries no transaction annotation of its own. When called from getTransportersByDi it runs
     * inside that read-only transaction.
     */
    public List<TransporterHost> getVmwareTransporters() throws TransporterHostServiceException {
        try {
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.VMWARE);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Delegates to VmwareUtils.getProxyTransporter, handing it gr together with the discovery
     * item. Any failure comes back wrapped.
     */
    public TransporterHost getVmwareProxyTransporter(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        try {
            return VmwareUtils.getProxyTransporter(gr, di);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
