/*
 * Persists clusters discovered in a vSphere inventory and answers queries over stored clusters and
 * their hosts through the GenericResolver. store builds or refreshes one cluster from its live
 * ClusterComputeResource and the discovery context. The query methods filter clusters by
 * datacenter, folder or VC, pick a host from a cluster, intersect host networks and datastores, or
 * count descendants by summing counts from the VM, resource pool and host services. Every public
 * method wraps any Throwable in a ClusterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.EnvironmentBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClusterService {
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Runs in a writable transaction that rolls back on any Throwable; the catch below rethrows
     * every failure as a ClusterServiceException, so the rollback still applies.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Cluster store(DiscoveryContext context, Folder folder,
            ClusterComputeResource vmwareCluster)
            throws ClusterServiceException {
        try {
            // The MOR value serves as the cluster's uuid, so it is the key by which later update
            // runs find this cluster again.
            String uuid = vmwareCluster.getMOR().getValue();
            // On an update context, the stored cluster with this uuid and VC is refreshed;
            // otherwise, or if none is stored, a new one is built.
            Cluster cluster = context instanceof UpdateDiscoveryContext ? ObjectUtils
                .firstNonNull(
                        getByUuidAndVirtualCenter(uuid, context.getVirtualCenter()),
                        new Cluster()) : new Cluster();
            Datacenter datacenter = context.getDatacenter();
            // Name, datacenter, folder and update time are overwritten on every store, for new and
            // existing clusters alike.
            cluster
                .setName(StringUtils.unescapeVmwareUrlChars(vmwareCluster.getName()))
                .setDatacenter(datacenter)
                .setFolder(folder)
                .setUpdated(context.getTimestamp());
            // Only a GRAY overall status marks the cluster INACCESSIBLE; every other status counts
            // as NORMAL.
            cluster
                .setCondition(ManagedEntityStatus.GRAY.equals(vmwareCluster.getOverallStatus())
                        ? Hierarchical.CONDITION.INACCESSIBLE
                        : Hierarchical.CONDITION.NORMAL);
            EnvironmentBrowser browser = vmwareCluster.getEnvironmentBrowser();
            // 0 means the version is undetected; it stays 0 when the cluster has no environment
            // browser.
            Long hwVersion = Long.valueOf(0);
            if (browser != null) {
                hwVersion = VmwareUtils.getMaxVmHardwareVersion(browser);
            }

            // A detected version always overwrites the stored one. An undetected version sets 0
            // and warns only for a cluster not yet saved, so an existing cluster keeps its last
            // known version.
            if (hwVersion != 0) {
                cluster.setHwVersion(hwVersion);
                alerter
                    .l7info("vmware.services.discovery.cluster.hw.version.detected", cluster.getName(),
                            hwVersion);
            } else {
                // alerter the first time when version was not detected
                if (cluster.getId() == null) {
                    cluster.setHwVersion(0L);
                    alerter
                        .l7warn("vmware.services.discovery.cluster.hw.version.fail2", cluster.getName(), 0);
                }
            }
            // uuid and morId both take the MOR value, and the added time and VC are set only at
            // creation, so later stores never move a cluster to another VC.
            if (cluster.getId() == null) {
                // brand new cluster
                cluster
                    .setUuid(uuid)
                    .setMorId(uuid)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setVirtualCenter(context.getVirtualCenter());

            }
            alerter
                .l7info("vmware.services.discovery.found.cluster", cluster.getName(), cluster.getMorId());
            return gr.save(cluster);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public Cluster getByUuidAndVirtualCenter(String uuid, VirtualCenter vc)
            throws ClusterServiceException {
        try {
            return gr.getSingleByAttribute(Cluster.class, null, "uuid", uuid, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public List<Cluster> getTopLevel(Datacenter dc) throws ClusterServiceException {
        try {
            // Top-level clusters are the datacenter's clusters stored with a null folder, sorted
            // by Restriction.NAME_ASC_CI.
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, "datacenter",
                dc, "folder", null);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Unlike getTopLevel, this also includes the datacenter's clusters that sit inside folders.
     */
    public List<Cluster> getForDatacenter(Datacenter dc) throws ClusterServiceException {
        try {
            return gr
                .getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * All clusters of the VC, across its datacenters, sorted by Restriction.NAME_ASC_CI.
     */
    public List<Cluster> getByVc(VirtualCenter vc) throws ClusterServiceException {
        try {
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI,
                "virtualCenter", vc);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Only clusters whose folder attribute is this folder are returned; nested folders are not
     * searched.
     */
    public List<Cluster> getFolderContents(Folder folder) throws ClusterServiceException {
        try {
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, "folder",
                folder);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public EsxHost getFirstAvailableEsxHostOrderedByHostname(Cluster cluster)
            throws ClusterServiceException {
        try {
            // Returns the first accessible host in hostname order, or null when the cluster has no
            // hosts or none that are accessible.
            Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
            for (EsxHost host : hosts) {
                if (host.isAccessible()) {
                    return host;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public EsxHost getAvailableEsxHostWhichHasMostRam(Cluster cluster)
            throws ClusterServiceException {
        try {
            Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
            EsxHost bestCandidate = null;
            for (EsxHost host : hosts) {
                if (host.isAccessible()) {
                    // Strict greater-than keeps the earlier host on a tie, so among equals the
                    // lowest hostname wins; for example, accessible hosts a and b with memory 64
                    // each give a, and inaccessible hosts never count, even if larger.
                    if (bestCandidate == null || host.getMemorySize() > bestCandidate.getMemorySize()) {
                        bestCandidate = host;
                    }
                }
            }
            return bestCandidate;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Could be a bit heavy on DB/RAM as it loads all structures
     */
    @Transactional(readOnly = true)
    public List<Network> getNetworks(Cluster cluster)
            throws ClusterServiceException {
        try {
            List<Network> networks = new ArrayList<Network>(5);
            // Counts, per network id, how many hosts of the cluster list that network.
            Map<Long/* network id */, Integer> networksMap = new HashMap<Long, Integer>(5);
            // collect networks of all hosts:
            Collection<EsxHost> hosts = esxHostService.getByCluster(cluster);
            for (EsxHost host : hosts) {
                for (Network net : host.getNetworks()) {
                    Long netId = net.getId();
                    if (!networksMap.containsKey(netId)) {
                        networksMap.put(netId, 1);
                    } else {
                        networksMap.put(netId, networksMap.get(netId) + 1);
                    }
                }
            }

            // Only networks whose count equals the host total are kept and reloaded by id; for
            // example, with 3 hosts, X on all 3 and Y on 2 gives [X]. A cluster with no hosts
            // gives an empty list, and the order follows HashMap iteration, not names.
            for (Long netId : networksMap.keySet()) {
                // if network is shared by all hosts - accept it
                if (networksMap.get(netId) == hosts.size()) {
                    networks.add(gr.get(Network.class, netId));
                }
            }
            return networks;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Could be a bit heavy on DB/RAM as it loads all structures
     */
    @Transactional(readOnly = true)
    public List<Datastore> getDatastores(Cluster cluster)
            throws ClusterServiceException {
        try {
            List<Datastore> datastores = new ArrayList<Datastore>(5);
            Map<Long/* datastore id */, Integer> map = new HashMap<Long, Integer>(5);
            // collect datastores of all hosts:
            Collection<EsxHost> hosts = esxHostService.getByCluster(cluster);
            // Same intersection as in getNetworks, applied to datastore ids; only datastores seen
            // as many times as there are hosts are kept.
            for (EsxHost host : hosts) {
                for (Datastore ds : host.getDatastores()) {
                    Long dsId = ds.getId();
                    if (!map.containsKey(dsId)) {
                        map.put(dsId, 1);
                    } else {
                        map.put(dsId, map.get(dsId) + 1);
                    }
                }
            }

            for (Long dsId : map.keySet()) {
                // if datastore is shared by all hosts - accept it
                if (map.get(dsId) == hosts.size()) {
                    datastores.add(gr.get(Datastore.class, dsId));
                }
            }
            return datastores;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public Long getLargestMemorySize(Cluster cluster) throws ClusterServiceException {
        try {
            // Starts at 0, so an empty cluster yields 0; unlike
            // getAvailableEsxHostWhichHasMostRam, inaccessible hosts are included.
            Long largestMemorySize = Long.valueOf(0);
            List<EsxHost> hosts = esxHostService.getByCluster(cluster);
            for (EsxHost host : hosts) {
                if (largestMemorySize < host.getMemorySize()) {
                    largestMemorySize = host.getMemorySize();
                }
            }
            return largestMemorySize;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public void remove(Collection<Cluster> clusters) throws ClusterServiceException {
        try {
            gr.remove(clusters);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public void remove(Cluster cluster) throws ClusterServiceException {
        try {
            gr.remove(cluster);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public void removeById(Collection<Long> idList) throws ClusterServiceException {
        try {
            gr.remove(Cluster.class, idList);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /**
     * Sums the VMs, resource pools and ESX hosts under the cluster as counted by their own
     * services; the cluster itself is not included.
     */
    public int countDescendants(@NN Cluster cluster) throws ClusterServiceException {
        try {

            int total = 0;

            total += virtualMachineService.countDescendantsByCluster(cluster);
            total += resourcePoolService.countDescendantsByCluster(cluster);
            total += esxHostService.countDescendantsByCluster(cluster);
            return total;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public int countDescendantsByDatacenter(@NN Datacenter datacenter)
            throws ClusterServiceException {
        try {
            int total = 0;

            // Each cluster of the datacenter counts once, plus its descendants; for example, 2
            // clusters with 5 and 3 descendants give 2 + 5 + 3 = 10.
            Collection<Cluster> clusters = gr.getMultipleByAttribute(
                    Cluster.class,
                    Restriction.withAlias("datacenter"),
                    "datacenter", datacenter);

            total += clusters.size();
            if (clusters.size() > 0) {
                for (Cluster cluster : clusters) {
                    total += countDescendants(cluster);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public int countDescendantsByFolder(@NN Folder folder)
            throws ClusterServiceException {
        try {
            int total = 0;

            // Same sum as in countDescendantsByDatacenter, over clusters whose folder attribute is
            // this folder, so clusters in subfolders are not counted.
            Collection<Cluster> clusters = gr.getMultipleByAttribute(
                    Cluster.class,
                    Restriction.withAlias("folder"),
                    "folder", folder);

            total += clusters.size();
            if (clusters.size() > 0) {
                for (Cluster cluster : clusters) {
                    total += countDescendants(cluster);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }
}
