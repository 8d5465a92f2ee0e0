/*
 * Keeps the stored storage containers of Nutanix clusters in step with what the clusters report:
 * name, capacity, free space, compression and deduplication. discover takes a container seen
 * during a refresh, finds its stored cluster by uuid, loads or creates the stored container for
 * that cluster and container uuid, copies the reported values through apply and saves it as
 * NORMAL. refresh reads one stored container again through an API client built for it, then
 * reattaches and saves it in a write block. A failed read there changes only the condition and the
 * update time.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import java.util.List;
import java.util.Map;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The storage containers of the Nutanix clusters, with their capacity and free space.
 */
@Service("NutanixStorageContainerService")
public class StorageContainerService {

    /**
     * Key into the DTO's usage stats map; its value is a decimal string that apply parses into the
     * free space in bytes.
     */
    private static final String FREE_BYTES = "storage.user_unreserved_free_bytes";
    /**
     * Deduplication setting compared case-insensitively; any other non-null setting counts as
     * deduplicated.
     */
    private static final String OFF = "OFF";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private ClusterService clusterService;

    @Transactional(readOnly = true)
    public List<StorageContainer> getByCluster(NutanixCluster cluster) {
        return gr.getMultipleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, cluster);
    }

    /**
     * The container of this discovery item with the uuid, or null.
     */
    @Transactional(readOnly = true)
    public StorageContainer getByUuid(NutanixDiscoveryItem discoveryItem, String uuid) {
        return gr.getSingleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_DI, discoveryItem,
                StorageContainer.COLUMN_UUID, uuid);
    }

    /**
     * Rolls back on any Throwable, checked ones included, so when called through the Spring proxy,
     * a failure on a later cluster also undoes the removals already made for earlier clusters in
     * the list.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByCluster(List<NutanixCluster> clusters) {
        for (NutanixCluster cluster : clusters) {
            gr.remove(getByCluster(cluster));
        }
    }

    /**
     * Stores the container as the cluster reports it; it is created the first time it is seen.
     */
    public StorageContainer discover(DiscoverStorageContainerRequest request) throws NutanixDiscoveryServiceException {
        try {
            RefreshContext context = request.getRefreshContext();
            GetDtoApplianceConfigurationContainerDTO dto = request.getStorageContainer();
            // The cluster is looked up under the refresh's discovery item, so the cluster must
            // have been discovered before its containers.
            List<NutanixCluster> clusters = clusterService.getByUuid(context.getDiscoveryItem(), dto.getClusterUuid());
            if (clusters.isEmpty()) {
                // A container whose cluster is not stored yet is neither created nor updated, and
                // the caller gets null.
                return null;
            }
            NutanixCluster cluster = clusters.get(0);
            // Matched on cluster and container uuid, not on discovery item.
            StorageContainer container = gr.getSingleByAttribute(StorageContainer.class, null, StorageContainer.COLUMN_CLUSTER, cluster,
                    StorageContainer.COLUMN_UUID, dto.getStorageContainerUuid());
            if (container == null) {
                // Added is set only on creation, so it keeps the timestamp of the first discovery.
                container = new StorageContainer().setUuid(dto.getStorageContainerUuid()).setCluster(cluster).setAdded(context.getTimestamp());
            }
            apply(container, dto);
            container.setUpdated(context.getTimestamp());
            // Each discovery resets the condition to NORMAL, which clears a NOT_FOUND set by an
            // earlier refresh.
            container.setCondition(Hierarchical.CONDITION.NORMAL);
            StorageContainer saved = gr.save(container);
            alerter.l7info(Options.prefixedBy(context.getDiscoveryItem()), "nutanix.services.storage.container.end", saved.getName(), saved.toString());
            return saved;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the container again from its cluster; a container the cluster no longer holds turns NOT_FOUND.
     */
    public StorageContainer refresh(StorageContainer storageContainer) throws NutanixDiscoveryServiceException {
        try {
            // The client and the remote read below run before the write block, so no transaction
            // is held open during the call to the cluster.
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, storageContainer);
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            GetDtoApplianceConfigurationContainerDTO dto = null;
            try {
                dto = NutanixUtils.getStorageContainer(apiClient, storageContainer);
            } catch (Throwable t) {
                alerter.error(t);
                condition = NutanixUtils.resolveContainerCondition(t);
            }
            GetDtoApplianceConfigurationContainerDTO finalDto = dto;
            Hierarchical.CONDITION finalCondition = condition;
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The stored entity is reattached inside the write block before it is changed
                    // and saved.
                    StorageContainer local = gr.reattach(storageContainer);
                    if (finalDto != null) {
                        apply(local, finalDto);
                    }
                    // Uses the current time, not a refresh timestamp as discover does.
                    local.setUpdated(DatetimeUtils.getCurrentDatetime());
                    local.setCondition(finalCondition);
                    return (T) gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Capacity and free space in bytes; compression and deduplication as the container is set up.
     */
    static void apply(StorageContainer container, GetDtoApplianceConfigurationContainerDTO dto) {
        Map<String, String> stats = dto.getUsageStats();
        // Free space stays null when the stats map or its key is missing; a non-numeric value
        // makes Long.valueOf throw, and both callers wrap that.
        String free = stats == null ? null : stats.get(FREE_BYTES);
        // Compression is true only for the string "true" in any case, so null gives false;
        // deduplication is false for null or "off" in any case and true for any other value.
        container.setName(dto.getName())
                .setCapacity(dto.getMaxCapacity())
                .setFreeSpace(free == null ? null : Long.valueOf(free))
                .setCompressed(Boolean.parseBoolean(dto.getCompressionEnabled()))
                .setDeduplicated(dto.getOnDiskDedup() != null && !OFF.equalsIgnoreCase(dto.getOnDiskDedup()));
    }
}
