/*
 * Checks which Nutanix inventory objects of a discovery item still exist on the cluster, and
 * returns the ids of those that do not, grouped by type, for later removal. run walks the item's
 * clusters. An object whose updated time is missing or earlier than the given timestamp is fetched
 * through NutanixUtils; on an ApiException it gets a resolved condition, is saved, and its id is
 * added to the result. When a cluster resolves to NOT_FOUND, its hosts, storage containers and VMs
 * are planned for removal without checking, while its networks are still checked. For any other
 * cluster, VMs, networks, storage containers and hosts are checked in turn, and all the check
 * helpers add to the one result map that run creates.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Does not extend the abstract discovery operation, so it injects its own resolver and alerter.
 */
@Component("NutanixMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    /**
     * Persists changed conditions. Saves happen right away inside the loops, not at the end.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private StorageContainerService storageContainerService;

    @Autowired
    private NetworkService networkService;

    /**
     * The discovery alerter. Each missing object is logged at l7info, prefixed with the discovery
     * item.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public Map<HasTypeId, Set<Long>> run(NutanixDiscoveryItem di,
                                         ApiClient2 apiClient,
                                         DateTime timestamp) throws NutanixDiscoveryServiceException {

        try {
            // One set per type, so an id added twice, such as a network checked once per cluster,
            // is kept only once. The helpers call get on these keys without a null check, so every
            // type they use must be present here.
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(2);
            plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_CLUSTER, new HashSet<>(1));
            plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_HOST, new HashSet<>(5));
            plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, new HashSet<>(5));
            plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_NETWORK, new HashSet<>());
            plannedForRemoval.put(NutanixConstants.TYPE.NUTANIX_VM, new HashSet<>());

            List<NutanixCluster> clusterList = clusterService.getByDiscoveryItem(di);
            for (NutanixCluster cluster : clusterList) {
                Hierarchical.CONDITION clusterCondition = cluster.getCondition();
                // A cluster is stale when it has no updated time or one strictly before timestamp,
                // and only stale clusters are fetched. A cluster updated exactly at timestamp
                // counts as fresh. A fresh cluster that is already INACCESSIBLE is skipped
                // entirely, children included.
                if (cluster.getUpdated() == null || timestamp.compareTo(cluster.getUpdated()) > 0) {
                    try {
                        NutanixUtils.getCluster(apiClient, cluster);
                    }
                    catch (ApiException ae) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                                "nutanix.services.discovery.ict.exist.check",
                                cluster.getName(), Utils.getDescription(ae));
                        // The condition derived from the exception decides below whether the
                        // children are queued unchecked or checked.
                        clusterCondition = NutanixUtils.resolveContainerCondition(ae);
                        cluster.setCondition(clusterCondition);
                        // Saves the whole cluster list, which holds the cluster whose condition
                        // just changed.
                        gr.save(clusterList);

                        // Any fetch failure plans the cluster for removal, whatever condition it
                        // resolves to.
                        plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_CLUSTER).add(
                                cluster.getId());
                    }
                } else if (clusterCondition == Hierarchical.CONDITION.INACCESSIBLE){
                    continue;
                }

                // Networks are loaded by discovery item rather than by cluster, so the same
                // networks are checked again for each cluster.
                List<Network> networkList = networkService.getByDiscoveryItem(di);
                List<StorageContainer> storageContainerList = storageContainerService.getByCluster(cluster);
                List<NutanixHost> hostList = hostService.getByCluster(cluster);

                // NOT_FOUND can also come from a fresh cluster whose stored condition is already
                // NOT_FOUND. In that case its children are queued without any fetch.
                if (clusterCondition == Hierarchical.CONDITION.NOT_FOUND) {
                    // Add Child objects to plannedForRemoval collections
                    plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST).addAll(hostList.stream().map(NutanixHost::getId).collect(Collectors.toList()));
                    plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER).addAll(storageContainerList.stream().map(StorageContainer::getId).collect(Collectors.toList()));
                    checkClusterNetworks(di, apiClient, timestamp, plannedForRemoval, networkList);
                    List<VirtualMachine> vmList = virtualMachineService.getByCluster(cluster);
                    plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
                    // Skip other Cluster related checks
                    continue;
                }

                // Check the objects related to cluster
                List<VirtualMachine> vmList = virtualMachineService.getByCluster(cluster);
                // The cluster's VMs are checked here, and VMs reached through the hosts are
                // checked again in checkClusterHosts; the set keeps each id once.
                checkVirtualMachines(di, vmList, timestamp, plannedForRemoval, apiClient);
                checkClusterNetworks(di, apiClient, timestamp, plannedForRemoval, networkList);
                checkClusterStorageContainers(di, apiClient, timestamp, plannedForRemoval, storageContainerList);
                checkClusterHosts(di, apiClient, timestamp, plannedForRemoval, hostList);
            }
            return plannedForRemoval;
        }
        catch (Throwable t) {
            // Any Throwable, including unchecked errors from the services, is wrapped. Conditions
            // saved before the failure are not undone here.
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Repeats the cluster loop of run one level down. Stale hosts are fetched, fresh INACCESSIBLE
     * hosts are skipped, and the VMs of a NOT_FOUND host are planned for removal without being
     * checked.
     */
    private void checkClusterHosts(NutanixDiscoveryItem di, ApiClient2 apiClient, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval, List<NutanixHost> hostList) throws NutanixDiscoveryServiceException {
        for (NutanixHost host : hostList) {
            Hierarchical.CONDITION hostCondition = host.getCondition();
            if (host.getUpdated() == null || timestamp.compareTo(host.getUpdated()) > 0) {
                try {
                    NutanixUtils.getHost(apiClient, host);
                }
                catch (ApiException ae) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                            "nutanix.services.discovery.ict.exist.check",
                            host.getName(), Utils.getDescription(ae));
                    hostCondition = NutanixUtils.resolveContainerCondition(ae);
                    host.setCondition(hostCondition);
                    gr.save(host);

                    plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_HOST).add(
                            host.getId());
                } } else if (hostCondition == Hierarchical.CONDITION.INACCESSIBLE) {
                    continue;
                }

            List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
            // A host with any other condition, including a freshly resolved INACCESSIBLE, still
            // has its VMs checked.
            if (hostCondition == Hierarchical.CONDITION.NOT_FOUND) {
//          Add Child objects to plannedForRemoval collections
                plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).addAll(vmList.stream().map(VirtualMachine::getId).collect(Collectors.toList()));
//          Skip other Host related checks
                continue;
            }
//        Check the objects related to Host
            checkVirtualMachines(di, vmList, timestamp, plannedForRemoval, apiClient);
        }
    }

    /**
     * Leaf check with no children. A container updated at or after timestamp is skipped. A stale
     * container that fails to fetch gets its resolved condition, is saved, and is planned for
     * removal whatever that condition is.
     */
    private void checkClusterStorageContainers(NutanixDiscoveryItem di, ApiClient2 apiClient, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval, List<StorageContainer> storageContainerList) {
        for (StorageContainer storageContainer : storageContainerList) {
            if (storageContainer.getUpdated() != null && timestamp.compareTo(storageContainer.getUpdated()) <= 0) {
                continue;
            }
            try {
                NutanixUtils.getStorageContainer(apiClient, storageContainer);
            }
            catch (ApiException ae) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                        "nutanix.services.discovery.ict.exist.check",
                        storageContainer.getName(), Utils.getDescription(ae));
                storageContainer.setCondition(NutanixUtils.resolveContainerCondition(ae));
                gr.save(storageContainer);

                plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER).add(
                        storageContainer.getId());
            }
        }
    }

    /**
     * Applies the same leaf check as for storage containers, here to networks.
     */
    private void checkClusterNetworks(NutanixDiscoveryItem di, ApiClient2 apiClient, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval, List<Network> networkList) {
        for (Network network : networkList) {
            if (network.getUpdated() != null && timestamp.compareTo(network.getUpdated()) <= 0) {
                continue;
            }
            try {
                NutanixUtils.getNetwork(apiClient, network);
            }
            catch (ApiException ae) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                        "nutanix.services.discovery.ict.exist.check",
                        network.getName(), Utils.getDescription(ae));
                network.setCondition(NutanixUtils.resolveContainerCondition(ae));
                gr.save(network);

                plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_NETWORK).add(
                        network.getId());
            }
        }
    }

    /**
     * Applies the same leaf check to VMs, except that the condition comes from resolveVmCondition.
     */
    private void checkVirtualMachines(NutanixDiscoveryItem di, List<VirtualMachine> vmList, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval, ApiClient2 apiClient) {
        for (VirtualMachine vm : vmList) {
            if (vm.getUpdated() != null && timestamp.compareTo(vm.getUpdated()) <= 0) {
                    continue;
            }
            try {
                NutanixUtils.getVm(apiClient, vm);
            }
            catch (ApiException ae) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                        "nutanix.services.discovery.ict.exist.check",
                        vm.getName(), Utils.getDescription(ae));
                vm.setCondition(NutanixUtils.resolveVmCondition(ae));
                gr.save(vm);

                plannedForRemoval.get(NutanixConstants.TYPE.NUTANIX_VM).add(
                        vm.getId());
            }
        }

    }

}
