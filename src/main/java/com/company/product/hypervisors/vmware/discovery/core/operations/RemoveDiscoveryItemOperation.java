/*
 * Removes a VMware discovery item together with all the inventory discovered under it, and offers
 * a dependency check to run first. canRun gathers the blocking jobs, transporter hosts, tenants
 * and an optional monitoring item that depend on the item, and reports whether that list is empty.
 * removeDiscoveryItemContents then deletes the inventory from the leaves upward: storage device
 * mappings, then virtual machines and host datastore and network links, then resource pools,
 * hosts, and clusters with their IO filters. After that it removes datacenter storage, networks
 * and folders, then the datacenters, the virtual center and finally tags. Any failure in either
 * method is rethrown as a HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VmwareDiscoveryItem> {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private DatacenterService datacenterService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private FolderService folderService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private DatastoreClusterService datastoreClusterService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private NetworkMappingService networkMappingService;

    @Autowired
    private TagService tagService;

    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

    @Autowired
    private IOFilterService ioFilterService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Asks for jobs of every filter type tied to the item, but only the blocking subset is
            // counted as a dependency.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            // The cast assumes canRun is only called with VMware items; any other DiscoveryItem
            // throws ClassCastException, which the catch below wraps.
            List<TransporterHost> transporterHosts = vmwareTransporterHostService.getTransportersByDi((VmwareDiscoveryItem)di);
            List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);

            // All dependents are gathered as Identifiable so they can be reported in one response;
            // the size given is only an initial capacity, and the list grows to fit the tenants
            // and monitoring item.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size() + transporterHosts.size());
            dependentItems.addAll(blockingJobs);
            dependentItems.addAll(transporterHosts);
            dependentItems.addAll(tenants);

			Identifiable monitoring = vmwareMonitoringServiceIntegration.getFakeDependentMonitoringByDi(di);
			// The monitoring dependency is optional; a null result adds nothing.
			if (monitoring != null) dependentItems.add(monitoring);

			// The third argument is true only when no job, transporter host, tenant or monitoring
			// item was found; for example, one blocking job and nothing else gives a list of one
			// and false.
			return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            // Any Throwable, including a failed cast or runtime error, leaves as the checked
            // discovery exception.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Sets are used so that a datacenter or host reached both through the virtual center
            // and through the item directly is removed only once.
            Set<Datacenter> datacenters = new HashSet<>();
            Set<EsxHost> esxHosts = new HashSet<>();
            // Clusters are found only through the virtual center; when there is none, this stays
            // empty and the cluster step below is skipped.
            List<Cluster> clusters = Collections.emptyList();

            // clean up storage snapshot mapping if needed
            cleanUpStorageSnapshotMapping(di);

            // vc may be null, and then only datacenters linked to the item directly, and their
            // hosts, are cleaned.
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            if (vc != null) {
                datacenters.addAll(datacenterService.getByVc(vc));
                esxHosts.addAll(esxHostService.getByVc(vc));
                clusters = clusterService.getByVc(vc);
            }

            datacenters.addAll(datacenterService.getWithDiscoveryItem(di));
            // Hosts are collected after both datacenter sources are merged, so hosts under
            // datacenters from either source are included.
            esxHosts.addAll(esxHostService.getByDatacenter(datacenters));

            // Remove ESXHost inventory;
            for (EsxHost host : esxHosts) {
                // Each host's virtual machines and its datastore and network links go first,
                // before the hosts themselves are deleted below.
                virtualMachineService.removeAllByEsxHost(host);
                esxHostService.removeAllDatastoresAndNetworks(host);
            }

            // Remove Datacenter inventory
            for (Datacenter dc : datacenters) {
                // Resource pools are removed per datacenter before hosts and clusters are deleted.
                resourcePoolService.removeAllByDatacenter(dc);
            }

            // All collected hosts are removed in one call, after their contents are gone.
            esxHostService.remove(esxHosts);

            if (!clusters.isEmpty()) {
                for (Cluster cluster : clusters) {
                    // Each cluster's IO filters are removed before the clusters are removed
                    // together.
                    ioFilterService.remove(cluster);
                }

                clusterService.remove(clusters);
            }

            for (Datacenter dc : datacenters) {
                // For each datacenter, storage, top-level networks and folders are emptied before
                // all datacenters are removed in one call after the loop.
                datastoreService.removeAllByDatacenter(dc);
                datastoreClusterService.removeAllByDatacenter(dc);

                Collection<Network> networks = networkService.getTopLevel(dc);
                // Network mappings are removed by the vids of the top-level networks before those
                // networks are deleted.
                networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(networks));
                networkService.remove(networks);

                folderService.removeAllByDatacenter(dc);
            }

            datacenterService.remove(datacenters);

            // Remove VC inventory
            if (vc != null) {
                // Folders attached directly to the virtual center are removed before the virtual
                // center record.
                folderService.removeAllByVirtualCenter(vc);
                virtualCenterService.remove(vc);
            }

            // Remove tag inventory
            tagService.removeByDiscoveryItem(di);
        } catch (Throwable t) {
            // An exception from any step stops the remaining steps and is rethrown as the checked
            // discovery exception.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Drops storage device mappings for the item through the hypervisor discovery service; it is
     * the first step of removeDiscoveryItemContents.
     */
    private void cleanUpStorageSnapshotMapping(VmwareDiscoveryItem di) {
        hypervisorDiscoveryService.removeStorageDeviceMapping(di);
    }
}
