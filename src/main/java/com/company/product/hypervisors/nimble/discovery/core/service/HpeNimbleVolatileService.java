/*
 * Reports HPE Nimble volumes and snapshots as created or removed to the volatile object service.
 * Each object is filed under its discovery item, whose id becomes the parent identifier. All four
 * methods build their requests with the same hypervisor type, integration object type and parent
 * type, and differ only in object type, identifier and name. Only VolatileObjectServiceException
 * is caught: it goes to the alerter and is not rethrown. The create methods return the sent
 * request on success and an empty Optional after a failure, while the removal methods return
 * nothing.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class HpeNimbleVolatileService {

    /**
     * Receives every created and removed report; its VolatileObjectServiceException is the only
     * failure any method here catches.
     */
    private final VolatileObjectService volatileObjectService;

    /**
     * Destination for service failures; each catch block passes the exception to its error method
     * and carries on without rethrowing.
     */
    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;

    /**
     * Reports a volume as removed under its discovery item. For example, item id 42 and volume id
     * "abc" give parent identifier "42" and object identifier "abc". A service failure is alerted
     * and swallowed, so the caller gets no sign that the removal was not recorded. The request is
     * built inside the try, but a null item id still throws, because only the service exception is
     * caught.
     */
    public void reportVolumeDeletedRequest(final HpeNimbleDiscoveryItem discoveryItem, final String apiVolumeId) {
        try {
            final ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                    .setObjectIdentifier(apiVolumeId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Registers a volume as created, keyed by its API volume id and named after the volume.
     * Returns the exact request that was sent when the service accepts it, and an empty Optional
     * after an alerted failure. The request is built before the try, so an error while building it
     * reaches the caller.
     */
    public Optional<ReportObjectCreatedRequest> reportVolumeCreatedRequest(final HpeNimbleDiscoveryItem discoveryItem,
                                                                           final HpeNimbleVolume volume) {
        final ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                .setObjectIdentifier(volume.getApiVolumeId())
                .setObjectName(volume.getName())
                .setObsoleteImmediately(false);

        try {
            volatileObjectService.create(createRequest);
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
            return Optional.empty();
        }
    }

    /**
     * Snapshot counterpart of the volume removal: the parent fields are the same, the object type
     * is the snapshot type, and the given snapshot id is the identifier. Failures are alerted and
     * not rethrown.
     */
    public void reportSnapshotDeletedRequest(final HpeNimbleDiscoveryItem discoveryItem, final String snapshotId) {
        try {
            final ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Registers a snapshot as created. Only the id is passed in, so it serves as both identifier
     * and name. The Optional holds the sent request on success and is empty after an alerted
     * failure.
     */
    public Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest(final HpeNimbleDiscoveryItem discoveryItem,
                                                                             final String snapshotId) {
        final ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                .setObjectIdentifier(snapshotId)
                .setObjectName(snapshotId)
                .setObsoleteImmediately(false);
        try {
            volatileObjectService.create(createRequest);
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
            return Optional.empty();
        }
    }
}
