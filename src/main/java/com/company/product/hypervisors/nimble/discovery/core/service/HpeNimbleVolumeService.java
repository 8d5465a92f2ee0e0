/*
 * Works on HPE Nimble volumes in two places. On the array, it goes through an API accessor built
 * from the discovery item's host, port, username and password. For stored records, the lookup,
 * delete and list methods simply delegate to the CRUD operation. Cloning asks the array for a new
 * volume and copies the returned fields into a response tied to the same discovery item. Deleting
 * on the array first checks that the volume exists and, when it does not, only raises an info
 * alert.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.dto.CloneHpeNimbleVolumeResponse;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudHpeNimbleVolumeOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class HpeNimbleVolumeService {

    private final CrudHpeNimbleVolumeOperation volumeCrudOperation;

    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;

    private final NimbleApiAccessorFactory apiAccessorFactory;

    /**
     * Clones on the array and maps the returned DTO field by field; the snapshot count comes from
     * getSnapShotCount. Nothing in this method catches errors from the accessor.
     */
    public CloneHpeNimbleVolumeResponse cloneHpeNimbleVolume(final HpeNimbleDiscoveryItem discoveryItem, final CloneVolumeCommand command) {
        final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        final HpeNimbleApiVolumeDto apiVolumeDto = apiAccessor.cloneVolume(command);
        return new CloneHpeNimbleVolumeResponse()
                .setDiscoveryItem(discoveryItem)
                .setApiVolumeId(apiVolumeDto.getId())
                .setName(apiVolumeDto.getName())
                .setSerialNumber(apiVolumeDto.getSerialNumber())
                .setSnapshotCount(apiVolumeDto.getSnapShotCount())
                .setTargetName(apiVolumeDto.getTargetName());
    }

    /**
     * Builds server and user DTOs from the item and asks the factory for an accessor on every
     * call. Each public method that talks to the array therefore obtains its own accessor.
     */
    private NimbleApiAccessor getApiAccessor(final HpeNimbleDiscoveryItem discoveryItem) {
        final HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        final HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return apiAccessorFactory.getNimbleApiAccessor(
                serverDto,
                userDto
        );
    }

    /**
     * Deletion makes two array calls: an existence lookup through isHpeNimbleVolumeExisted, then
     * the delete through a second accessor. When the volume is absent, nothing is deleted and an
     * l7info alert is raised with the device type name and volume id as message arguments.
     * Deleting an already removed volume is therefore not an error here.
     */
    public void deleteApiVolume(final HpeNimbleDiscoveryItem discoveryItem, final String apiVolumeId) {
        if (isHpeNimbleVolumeExisted(discoveryItem, apiVolumeId)) {
            final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteVolume(apiVolumeId);
        } else {
            alerter.l7info("hpe.nimble.services.volume.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiVolumeId});
        }
    }

    public Optional<HpeNimbleVolume> getVolumeByVolumeVid(final String volumeVid) {
        return volumeCrudOperation.getVolumeByVolumeVid(volumeVid);
    }

    /**
     * True only when the array's getVolume returns a present Optional for this id.
     */
    public boolean isHpeNimbleVolumeExisted(final HpeNimbleDiscoveryItem discoveryItem, final String volumeId) {
        final NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getVolume(volumeId).isPresent();
    }

    public Optional<HpeNimbleVolume> getVolumeByDatastoreId(final Long datastoreId) {
        return volumeCrudOperation.getVolumeByDatastoreId(datastoreId);
    }

    /**
     * Delegates to the CRUD operation; unlike deleteApiVolume, it makes no call through an API
     * accessor here.
     */
    public void deleteHpeNimbleVolume(final HpeNimbleVolume volume) {
        volumeCrudOperation.deleteHpeNimbleVolume(volume);
    }

    public List<HpeNimbleVolume> getAllVolumes() {
        return volumeCrudOperation.getAllVolumes();
    }
}
