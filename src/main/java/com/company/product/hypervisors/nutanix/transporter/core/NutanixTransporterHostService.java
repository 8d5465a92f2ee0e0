/*
 * Keeps the stored Nutanix transporter hosts in step with the VM they were deployed on, and finds
 * the transporters belonging to a cluster or discovery item. Each lookup starts from
 * getNutanixTransporters, which loads every transporter of type NUTANIX, and then filters in
 * memory on the host's NutanixDeploymentInfo. The update methods first reattach the passed host
 * through the resolver and work on the returned instance, then flush. Failures are rethrown as
 * TransporterHostServiceException, except in hasTransporterInCluster, which answers false instead.
 */
package com.company.product.hypervisors.nutanix.transporter.core;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NutanixTransporterHostService {

    /**
     * This resolver is used for every load, reattach and save in this service.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Updates the host address from the VM used to deploy this Transporter
     * @param th
     * @throws TransporterHostServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
    public void updateHostInfo(TransporterHost th) throws TransporterHostServiceException {
        try {
            // The reattached instance replaces the parameter, so all later reads and the save act
            // on it.
            th = gr.reattach(th);
            NutanixDeploymentInfo nutanixDeploymentInfo = th.getNutanixDeploymentInfo();
            VirtualMachine vm = nutanixDeploymentInfo!=null ? nutanixDeploymentInfo.getVm() : null;
            // Without deployment info or a VM there is nothing to compare, and the host is left
            // unchanged.
            if (vm != null) {
                boolean hasChanges = false;
                // update address
                String newAddress = vm.getPrimaryIpAddress();
                // An empty or null primary IP keeps the current host address, and an equal address
                // causes no write.
                if (!StringUtils.isEmpty(newAddress)) {
                    if (!newAddress.equals(th.getHost())) {
                        th.setHostNoRollback(newAddress);
                        hasChanges = true;
                    }
                }

                // The flush only happens when the address actually changed.
                if (hasChanges) {
                    gr.saveAndFlush(th);
                }
            }
        } catch(Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Updates current VM used to deployed this Transporter
     * @param th
     * @return the saved instance of th
     * @throws TransporterHostServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRED)
    public TransporterHost updateDeploymentInfo(TransporterHost th, VirtualMachine vm, String username, String password) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // This assumes the host already has deployment info; without it the call fails, and
            // the failure is wrapped below. The downloaded flag is reset to false for the new VM.
            th.getNutanixDeploymentInfo()
                    .setVm(vm)
                    .setUsername(username)
                    .setPassword(password)
                    .setWasInfoDownloaded(false);
            // Unlike updateHostInfo, this sets the host from the VM's primary IP even when that IP
            // is empty, and the host is always saved.
            th.setHost(vm.getPrimaryIpAddress());
            gr.saveAndFlush(th);
            return th;
        } catch(Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    public List<TransporterHost> getNutanixTransporters() throws TransporterHostServiceException {
        try {
            // Loads every transporter host whose type attribute is NUTANIX.
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.NUTANIX);
        } catch(Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByCluster(NutanixCluster cluster) throws TransporterHostServiceException {
        try {
            Collection<TransporterHost> transporterHosts = getNutanixTransporters();

            List<TransporterHost> result = new ArrayList<>();
            for(TransporterHost th : transporterHosts) {
                NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
                if (deploymentInfo != null) {
                    // The cluster of the deployed VM takes precedence over the cluster stored in
                    // the deployment info. With neither, clusterId stays null and matches only a
                    // cluster whose id is also null.
                    Long clusterId = null;
                    if (deploymentInfo.getVm() != null) {
                        clusterId = deploymentInfo.getVm().getCluster().getId();
                    } else if (deploymentInfo.getCluster() != null) {
                        clusterId = deploymentInfo.getCluster().getId();
                    }
                    if (Objects.equals(clusterId, cluster.getId())) {
                        result.add(th);
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(NutanixDiscoveryItem di) throws TransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            List<TransporterHost> allTransporters = getNutanixTransporters();
            for(TransporterHost th : allTransporters) {
                NutanixDeploymentInfo nutanixDeploymentInfo = th.getNutanixDeploymentInfo();
                // Matching is delegated to sharesSameDiscoveryItem on the reattached discovery
                // item, and hosts without deployment info or a discovery item are skipped.
                if (nutanixDeploymentInfo != null && nutanixDeploymentInfo.getDi() != null && di.sharesSameDiscoveryItem(nutanixDeploymentInfo.getDi())) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean hasTransporterInCluster(NutanixDiscoveryItem di) {
        try {
            List<TransporterHost> transporterHosts = getTransportersByDi(di);
            // Returns true as soon as at least one transporter shares the discovery item, while a
            // lookup failure is printed and reported as false.
            return (transporterHosts != null && !transporterHosts.isEmpty());
        } catch (TransporterHostServiceException e) {
            e.printStackTrace();
            return false;
        }
    }
}
