/*
 * Creates and deletes snapshots on an HPE Nimble array through an API accessor, built on each call
 * from the discovery item's host, port, username and password. Creation returns only the new
 * snapshot's id. Deletion checks existence first and raises an info alert instead of deleting when
 * the snapshot is missing.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StorageSnapshotService {

    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;

    private final NimbleApiAccessorFactory accessorFactory;

    /**
     * Returns only the id from the DTO the array sends back, which is the form deleteApiSnapshot
     * expects; nothing here catches accessor errors.
     */
    public String create(final HpeNimbleDiscoveryItem discoveryItem, final CreateSnapshotCommand command) {
        final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        final HpeNimbleApiSnapshotDto snapshotDto = apiAccessor.createSnapshotFromVolume(command);
        return snapshotDto.getId();
    }


    /**
     * Makes two array calls: an existence lookup, then the delete through a new accessor. A
     * missing snapshot is logged with l7info, using the device type name and snapshot id as
     * arguments, and is not treated as an error.
     */
    public void deleteApiSnapshot(final HpeNimbleDiscoveryItem discoveryItem, final String apiSnapshotId) {
        if (isHpeNimbleSnapshotExisted(discoveryItem, apiSnapshotId)) {
            final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteSnapshot(apiSnapshotId);
        } else {
            alerter.l7info("hpe.nimble.services.snapshot.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiSnapshotId});
        }
    }

    /**
     * Package-private, so it is callable only within this package. True only when getSnapshot
     * returns a present Optional.
     */
    boolean isHpeNimbleSnapshotExisted(final HpeNimbleDiscoveryItem discoveryItem, final String snapshotId) {
        final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getSnapshot(snapshotId).isPresent();
    }

    /**
     * Same construction as in the volume service: new server and user DTOs from the item are
     * passed to the factory on each call.
     */
    private NimbleApiAccessor getApiAccessor(final HpeNimbleDiscoveryItem discoveryItem) {
        final HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        final HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return accessorFactory.getNimbleApiAccessor(
                serverDto,
                userDto
        );
    }
}
