/*
 * Deletes everything a Hyper-V discovery item holds. The host list is built from the item's
 * cluster hosts plus the hosts linked to the item directly. For each host, its VMs, paths and
 * networks are removed, along with the network mappings keyed by those networks' VIDs.
 * Transporters whose deployment is pending are removed, while the rest have these hosts taken out
 * of their deployment info. Hosts are removed after that, and the cluster last; any failure is
 * wrapped in HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<HypervDiscoveryItem> {
    
    @Autowired private ClusterService clusterService;
    @Autowired private HostService hostService;
    @Autowired private VirtualMachineService virtualMachineService;
    @Autowired private NetworkService networkService;
    @Autowired private PathService pathService;
    @Autowired private NetworkMappingService networkMappingService;
    @Autowired private HypervTransporterHostService hypervTransporterHostService;
        
    @Override
    protected void removeDiscoveryItemContents(HypervDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {            
            // remove all objects ignoring referenced and referencing dependencies as they are all part of same DI
            HypervCluster cluster = clusterService.getByDiscoveryItem(discoveryItem);
            // A new empty list is used when there is no cluster, so the addAll of directly linked
            // hosts below still has a list to add to.
            List<HypervHost> hosts = cluster == null ? new ArrayList<HypervHost>() : hostService.getByCluster(cluster);
            // also process hosts directly linked to DI
            hosts.addAll(hostService.getByDiscoveryItemDirectly(discoveryItem));
            
            for (HypervHost host : hosts) {
                gr.remove(virtualMachineService.getByHost(host));
                gr.remove(pathService.getByHost(host));
                List<Network> networks = networkService.getByHost(host);
                // Mappings are removed by the networks' VIDs before the networks themselves are
                // removed.
                networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
                gr.remove(networks);
            }
            
            // remove transporters with pending deployment, otherwise remove hyperv hosts from transporter deploymentInfo
            List<TransporterHost> transporters = hypervTransporterHostService.getTransportersByDi(discoveryItem);
            for (TransporterHost transporterHost : transporters) {
                // The deployment status decides between deleting the transporter outright and only
                // detaching hosts from it.
                if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                    gr.removeAndFlush(new Identifiable[]{transporterHost}); 
                } else {      
                    // The whole host list of the discovery item is passed, not only the hosts tied
                    // to this transporter.
                    hypervTransporterHostService.removeHypervHostsFromDeploymentInfo(transporterHost, hosts);               
                }          
            }
            
            // Hosts are removed only after the transporter step, which still needs the host list.
            // Their VMs, paths and networks were removed in the loop above.
            gr.remove(hosts);        
            // cluster is null when the discovery item has only directly linked hosts, and then
            // there is no cluster to remove.
            if (cluster != null) {
                gr.remove(new Identifiable[]{cluster});
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
