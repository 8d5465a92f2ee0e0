/*
 * Marks the cluster, hosts, VMs and networks under one discovery item that a discovery run
 * starting at timestamp did not refresh and that Hyper-V no longer reports. Any entity whose
 * updated time is at or after timestamp counts as refreshed in this run and is not probed again.
 * Stale entities are probed over a Hyper-V connection; when a probe fails, the entity gets a
 * condition resolved from the error and is saved. The ids of marked entities are collected per
 * type in the returned map. Each host that is not skipped also has all of its path ids planned for
 * removal.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervNetworkService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.services.HypervVirtualMachineService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("HypervMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;
    
    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private PathService pathService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Transactional(readOnly = false)
    public Map<HasTypeId, Set<Long>> run(HypervDiscoveryItem di, HypervService hypervService, DateTime timestamp) throws HypervDiscoveryServiceException {

        try {
            // One set is created up front for each of the five types, so the later get(...).add
            // calls never return null.
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(2);
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_CLUSTER, new HashSet<>(1));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_HOST, new HashSet<>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_PATH, new HashSet<>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_VM, new HashSet<>(5));
            plannedForRemoval.put(HypervConstants.TYPE.HYPERV_NETWORK, new HashSet<>(5));
            
            // A null cluster means the hosts hang directly off the discovery item.
            HypervCluster cluster = clusterService.getByDiscoveryItem(di);
            
            List<HypervHost> hostList;
            if(cluster != null) {
                hostList = hostService.getByCluster(cluster);
                
                // The cluster is marked NOT_FOUND only if it is stale and the given connection
                // does not report a cluster with the same UUID. For example, a cluster updated
                // before timestamp, while the connection reports another UUID or none, is marked.
                if((cluster.getUpdated() == null || (timestamp.compareTo(cluster.getUpdated()) > 0))
                   && !(HypervUtils.hasClusterInfo(hypervService)
                   && HypervUtils.getClusterUuid(HypervUtils.getCluster(hypervService)).equals(cluster.getUuid()))) {
                    cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    gr.save(cluster);
                    
                    plannedForRemoval.get(HypervConstants.TYPE.HYPERV_CLUSTER).add(cluster.getId());
                }
            } else
                hostList = hostService.getByDiscoveryItemDirectly(di);            
            
            for(HypervHost host : hostList) {
                // The hypervService parameter is replaced for each host: the cluster check above
                // used the connection passed in, and every probe below uses the host's own
                // connection.
                hypervService = HypervUtils.createHypervService(gr, host);
                HypervVirtualMachineService hypervVirtualMachineService = new HypervVirtualMachineService(hypervService.getConnection());
                
                Hierarchical.CONDITION hostCondition = host.getCondition();
                
                // A host refreshed in this run is not checked again; if it was found inaccessible, it is skipped
                if(host.getUpdated() != null && (timestamp.compareTo(host.getUpdated()) <= 0)) {
                    if(hostCondition == Hierarchical.CONDITION.INACCESSIBLE)
                        continue;
                } else {
                    // A host not refreshed in this run is probed by looking up a VM with the
                    // host's UUID; any HypervException marks it and plans it for removal, whatever
                    // condition resolveCondition returns.
                    try {
                        hypervVirtualMachineService.getVm(InstanceId.fromInstanceId(host.getUuid()));
                    } catch (HypervException e) {
                        alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", host.getName(), Utils.getDescription(e));
                        // The local hostCondition is updated too, so the NOT_FOUND check below
                        // sees the probe result.
                        hostCondition = HypervUtils.resolveCondition(e);
                        host.setCondition(hostCondition);
                        gr.save(host);

                        plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST).add(host.getId());
                    }
                }
                
                List<VirtualMachine> vmList = virtualMachineService.getByHost(host);
                // Path ids are planned for every host that gets this far, regardless of its
                // condition.
                plannedForRemoval.get(HypervConstants.TYPE.HYPERV_PATH).addAll(pathService.getByHost(host).stream().map(path -> path.getId()).collect(Collectors.toList()));

                List<Network> networkList = networkService.getByHost(host);

                // A NOT_FOUND host has all its VMs and networks planned without probing; any other
                // condition, such as one resolved from a failed probe, falls through to per-item
                // checks.
                if(hostCondition == Hierarchical.CONDITION.NOT_FOUND) {
                    plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).addAll(vmList.stream().map(vm -> vm.getId()).collect(Collectors.toList()));
                    plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).addAll(networkList.stream().map(network -> network.getId()).collect(Collectors.toList()));
                } else {                                
                    for(VirtualMachine vm : vmList) {
                        // Only VMs not refreshed in this run are examined.
                        if(vm.getUpdated() == null || (timestamp.compareTo(vm.getUpdated()) > 0)) {
                            boolean hasDuplicatedVmInHost = false;
                            // A stale VM counts as a duplicate when another record on the same
                            // host has the same UUID and was updated exactly at timestamp. For
                            // example, records 10 (old) and 11 (refreshed now) share a UUID, so
                            // record 10 is marked NOT_FOUND.
                            for(VirtualMachine vm1 : vmList) {
                                if(!vm.getId().equals(vm1.getId())
                                   && vm.getUuid().equals(vm1.getUuid())
                                   && (vm1.getUpdated() != null && timestamp.compareTo(vm1.getUpdated()) == 0))
                                    hasDuplicatedVmInHost = true;
                            }
                            
                            // Duplicates are marked without a remote call; the refreshed twin
                            // stays.
                            if(hasDuplicatedVmInHost) {
                                vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                                gr.save(vm);
                                
                                plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
                            } else {
                                try {
                                    // Non-duplicate stale VMs are kept unless the lookup by UUID
                                    // throws.
                                    hypervVirtualMachineService.getVm(InstanceId.fromInstanceId(vm.getUuid()));
                                } catch (HypervException e) {
                                    alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", vm.getName(), Utils.getDescription(e));
                                    vm.setCondition(HypervUtils.resolveCondition(e));
                                    gr.save(vm);
    
                                    plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM).add(vm.getId());
                                }
                            }
                        }
                    }

                    HypervNetworkService hypervNetworkService = new HypervNetworkService(hypervService.getConnection());
                    for(Network network : networkList) {
                        // Networks follow the same staleness rule and are probed through their
                        // switch setting data.
                        if(network.getUpdated() == null || (timestamp.compareTo(network.getUpdated()) > 0)) {
                            try {
                                hypervNetworkService.getVirtualEthernetSwitchSettingData(InstanceId.fromInstanceId(network.getUuid()));
                            } catch (HypervException e) {
                                alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.ict.exist.check", network.getName(), Utils.getDescription(e));
                                network.setCondition(HypervUtils.resolveCondition(e));
                                gr.save(network);

                                plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK).add(network.getId());
                            }
                        }
                    }
                }
            }
            
            return plannedForRemoval;
        } catch (Throwable t) {
            // Any failure, including one thrown by a probe's save, discards the partial map and is
            // wrapped.
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
