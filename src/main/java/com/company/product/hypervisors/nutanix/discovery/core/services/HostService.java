/*
 * Keeps the stored Nutanix host records in step with node data reported by the API and answers
 * host queries by discovery item, cluster or uuid. The discover method matches a node by uuid
 * within one discovery item, attaches it to its parent cluster, which must already be stored under
 * that item, copies hardware and hypervisor data, and saves the host in a write block. Counts of a
 * cluster's descendants combine host records with virtual machine counts from
 * VirtualMachineService. Every public method wraps any failure in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.NumberUtils;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service(value = "NutanixHostService")
public class HostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    public List<NutanixHost> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            // The cluster alias lets the query filter on the discovery item of the host's cluster,
            // because a host is tied to its item only through its cluster.
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", discoveryItem, "uuid", uuid);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<NutanixHost> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", discoveryItem);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public int getCountByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(NutanixHost.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", discoveryItem);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<NutanixHost> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixHost.class, null, "cluster", cluster);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Returns hosts belonging to any of the given clusters, with Restriction.NAME_ASC_CI passed in
     * place of the alias restriction.
     */
    public List<NutanixHost> getByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixHost.class, Restriction.NAME_ASC_CI, "cluster", clusters);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Saves straight through the resolver rather than inside a write block as discover does, and
     * logs without the discovery item prefix.
     */
    public void markInaccessible(NutanixHost host, DateTime timestamp) throws NutanixDiscoveryServiceException {
        try {
            alerter.l7info("nutanix.services.host.marking.inaccessible", host.getName());
            host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            host.setUpdated(timestamp);
            gr.save(host);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public void discover(DiscoverHostRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoApplianceConfigurationNodeDTO nutanixHost = request.getHost();
            RefreshContext context = request.getRefreshContext();
            // The reattached item is only used for the log prefix; the lookups below use the item
            // taken directly from the context.
            final NutanixDiscoveryItem di = gr.reattach(context.getDiscoveryItem());

            String name = nutanixHost.getName();

            alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.start", name, nutanixHost.toString());

            String uuid = nutanixHost.getUuid();
            List<NutanixHost> hostList = getByUuid(context.getDiscoveryItem(), uuid);
            final NutanixHost host;
            // A new host receives its uuid and added time only here; existing hosts keep the
            // values they were first stored with.
            if (hostList.isEmpty()) {
                host = new NutanixHost()
                        .setUuid(uuid)
                        .setAdded(context.getTimestamp());
            } else if (hostList.size() == 1) {
                host = hostList.get(0);
            } else {
                // Two or more records with one uuid under the same item cannot be told apart, so
                // discovery of this host stops.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.duplicate.uuid", uuid));
            }

            // skip hosts whose hypervisor version info is missing
            if (nutanixHost.getHypervisorFullName() == null) {
                // Throwing here leaves the host unsaved, including an existing record, which keeps
                // its previous data and condition.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.discovery.host.no.version.skip", uuid, nutanixHost.getManagementServerName()));
            }
            // Fails when the node's cluster uuid has no record under this discovery item, so the
            // cluster must be discovered first.
            NutanixCluster cluster = getParentCluster(nutanixHost.getClusterUuid(), context.getDiscoveryItem());
            // A null maintenance flag from the API counts as false.
            final boolean maintenanceMode = nutanixHost.isHostInMaintenanceMode() != null && nutanixHost.isHostInMaintenanceMode();

            host
                    .setName(name)
                    .setCluster(cluster)
                    .setHypervisorType(nutanixHost.getHypervisorType())
                    .setMaintenanceMode(maintenanceMode)
                    .setVersion(nutanixHost.getHypervisorFullName())
                    .setHostname(nutanixHost.getManagementServerName())

                    .setCoreCount(NumberUtils.toInt(nutanixHost.getNumCpuCores(), 0))
                    .setSocketCount(NumberUtils.toInt(nutanixHost.getNumCpuSockets(), 0))
                    .setMemorySize(nutanixHost.getMemoryCapacityInBytes() == null ? 0L : nutanixHost.getMemoryCapacityInBytes() / 1048576L)

                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            gr.write(() -> {
                gr.save(host);
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.host.end", name, host.toString());
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Has no try block, so exceptions from ClusterService reach the caller already wrapped; both
     * an unknown cluster and more than one cluster with the uuid end discovery of the host.
     */
    private NutanixCluster getParentCluster(String clusterUuid, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        List<NutanixCluster> clusterList = clusterService.getByUuid(discoveryItem, clusterUuid);
        final NutanixCluster cluster;
        if (clusterList.isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.unknown.cluster"));
        } else if (clusterList.size() == 1) {
            cluster = clusterList.get(0);
        } else {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.host.duplicate.cluster"));
        }
        return cluster;
    }

    /**
     * Adds the cluster's host count to its virtual machine count, for example 3 hosts and 20
     * virtual machines give 23.
     */
    public int countDescendantsByCluster(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            int total = 0;
            Collection<NutanixHost> hosts = gr.getMultipleByAttribute(NutanixHost.class, Restriction.withAlias("cluster"), "cluster", cluster);
            total += hosts.size();
            total += countDescendants(cluster);
            return total;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Despite the name, only virtual machines are counted here; hosts are added by
     * countDescendantsByCluster.
     */
    public int countDescendants(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            int total = 0;
            total += virtualMachineService.countByCluster(cluster);
            return total;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
