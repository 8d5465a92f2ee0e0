/*
 * Keeps the stored Nutanix cluster records in step with cluster data reported by the API, and
 * derives totals for a cluster from its hosts through HostService. The discover method matches a
 * reported cluster by uuid within one discovery item, then creates or updates the record and saves
 * it in a write block. New clusters start with zero sockets and cores until
 * updateSocketAndCoreCountForCluster sums them from the cluster's hosts. HostService in turn
 * autowires this service to resolve a host's parent cluster, so clusters must be discovered before
 * their hosts. Every public method wraps any failure in NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverClusterRequest;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "NutanixClusterService")
public class ClusterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private HostService hostService;

    /**
     * Searches clusters under every discovery item, so a uuid can return records owned by several
     * items; the uniqueness detector relies on this to spot clusters claimed elsewhere.
     */
    public List<NutanixCluster> getByUuid(String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixCluster.class, null, "uuid", uuid);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Scoped to one discovery item, so each item can hold its own record for the same cluster
     * uuid.
     */
    public List<NutanixCluster> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", discoveryItem, "uuid", uuid);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<NutanixCluster> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixCluster.class, null, "discoveryItem", discoveryItem);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Returns the saved cluster; an exception thrown inside, including the duplicate case below,
     * is caught by the outer handler and wrapped again.
     */
    public NutanixCluster discover(DiscoverClusterRequest request) throws NutanixDiscoveryServiceException {
        try {
            GetDtoApplianceConfigurationClusterDTO nutanixCluster = request.getCluster();
            RefreshContext context = request.getRefreshContext();
            final NutanixDiscoveryItem di = context.getDiscoveryItem();

            String name = nutanixCluster.getName();

            alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.start", name, nutanixCluster.toString());

            String uuid = nutanixCluster.getUuid();
            List<NutanixCluster> clusterList = getByUuid(context.getDiscoveryItem(), uuid);
            final NutanixCluster cluster;
            // A new record gets its uuid, owner and added time only here; on later runs these stay
            // untouched and only the fields set below are refreshed.
            if (clusterList.isEmpty()) {
                cluster = new NutanixCluster()
                        .setUuid(uuid)
                        .setDiscoveryItem(context.getDiscoveryItem())
                        .setAdded(context.getTimestamp())
                        .setSocketCount(0)
                        .setCoreCount(0);
            } else if (clusterList.size() == 1) {
                cluster = clusterList.get(0);
            } else {
                // Two or more records with one uuid under the same item cannot be told apart, so
                // discovery stops rather than picking one.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.cluster.duplicate.uuid", uuid));
            }
            // These fields are refreshed on every run, and the condition is reset to NORMAL
            // because the cluster was just reported by the API.
            cluster
                    .setName(name)
                    .setVersion(nutanixCluster.getVersion())
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            gr.write((() -> {
                gr.save(cluster);
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.cluster.end", name, cluster.toString());
            }));
            return cluster;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Adds up the host memory sizes, which HostService stores in MB, for example hosts of 1024 and
     * 2048 give 3072; a cluster without hosts yields 0.
     */
    private Long getTotalRamOfCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        List<NutanixHost> hosts = hostService.getByCluster(cluster);
        Long totalRamInMb = 0L;
        for (NutanixHost host : hosts) {
            totalRamInMb += host.getMemorySize();
        }
        return totalRamInMb;
    }

    @Transactional(readOnly = true)
    public NutanixCluster getAvailableClusterWhichHasMostRam() throws NutanixDiscoveryServiceException {
        try {
            List<NutanixCluster> clusters = gr.getAll(NutanixCluster.class);
            NutanixCluster bestCandidateCluster = null;
            Long bestCandidateRam = 0L;
            for (NutanixCluster cluster : clusters) {
                if (!cluster.isAccessible()) {
                    continue;
                }
                Long clusterRam = getTotalRamOfCluster(cluster);
                // The null check lets the first accessible cluster win even with 0 RAM, and the
                // strict comparison keeps the earlier cluster on a tie, so for A 4096, B 8192, C
                // 8192 the result is B.
                if (bestCandidateCluster == null || (bestCandidateRam < clusterRam)) {
                    bestCandidateCluster = cluster;
                    bestCandidateRam = clusterRam;
                }
            }
            return bestCandidateCluster;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    // Sums the socket and core counts of the cluster's hosts into the cluster
    public NutanixCluster updateSocketAndCoreCountForCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            // The instance returned by reattach is used from here on, and it is the one that gets
            // saved and returned.
            cluster = gr.reattach(cluster);
            List<NutanixHost> hosts = hostService.getByCluster(cluster);
            Integer totalSocket = 0;
            Integer totalCore = 0;
            // For hosts with 2 sockets and 16 cores and with 1 socket and 8 cores, the cluster
            // gets 3 sockets and 24 cores; no hosts leave both at 0.
            for (NutanixHost host : hosts) {
                totalSocket += host.getSocketCount();
                totalCore += host.getCoreCount();
            }
            cluster.setSocketCount(totalSocket).setCoreCount(totalCore);
            return gr.save(cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Counts hosts plus virtual machines of the cluster, as computed by
     * HostService.countDescendantsByCluster.
     */
    public int countDescendants(@NN NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return hostService.countDescendantsByCluster(cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
