/*
 * Removes a Nutanix discovery item's inventory and decides whether removal may run at all. The
 * removal deletes everything under the item inside one gr.write block, dependents first: storage
 * containers and VMs by cluster, then networks, then hosts and clusters. The check collects
 * blocking jobs and transporter hosts tied to the item and allows removal only when it finds none.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NutanixDiscoveryItem> {

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private StorageContainerService storageContainerService;
    @Autowired
    private NutanixTransporterHostService nutanixTransporterHostService;

    @Override
    protected void removeDiscoveryItemContents(NutanixDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                // Clusters and hosts are read before anything is deleted, so the lists hold every
                // cluster and host while the dependents are removed.
                List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(discoveryItem);
                List<NutanixHost> hosts = hostService.getByDiscoveryItem(discoveryItem);
                // Containers and VMs are only looked up by cluster, so with no clusters there is
                // nothing of theirs to remove; networks are removed by discovery item in every
                // case.
                if (!clusters.isEmpty()) {
                    storageContainerService.removeByCluster(clusters);
                    virtualMachineService.removeByCluster(clusters);
                }
                networkService.removeByDiscoveryItem(discoveryItem);
                // Hosts and clusters are removed last, once the containers, VMs and networks found
                // through them or the item are gone.
                gr.remove(hosts);
                gr.remove(clusters);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // first - get jobs
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();

            // The cast fails for a discovery item of another type; that ClassCastException is
            // caught below and wrapped like any other failure.
            List<TransporterHost> transporterHosts = nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem)di);

            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            // The list tells the caller what blocks removal: for example 2 blocking jobs and 0
            // transporter hosts give a 2-item list and false, while no jobs and no transporters
            // give an empty list and true.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
