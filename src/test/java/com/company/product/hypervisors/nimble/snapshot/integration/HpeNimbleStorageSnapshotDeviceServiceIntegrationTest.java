/*
 * Checks that when deleting a snapshot fails, the integration marks only that snapshot obsolete
 * through the volatile object service. Stubs stand in for the services: the volume lookup returns
 * one volume for any vid, deleting an API volume always throws, snapshot creation returns the
 * requested name, and markObsolete records identifiers in a list. Two snapshots are created first
 * so each destroy has its own record, then each destroy must fail and add exactly its own name.
 */
package com.company.product.hypervisors.nimble.snapshot.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

/**
 * Snapshots of a volume on an array whose exported clones cannot be deleted: the reports of the snapshots are held
 * by the shared integration while their jobs run.
 */
public class HpeNimbleStorageSnapshotDeviceServiceIntegrationTest {

    @Test
    public void aFailedDestroyMarksOnlyItsOwnSnapshotObsolete() {
        // Collects the identifiers passed to markObsolete in call order; the assertions compare
        // the whole list.
        List<String> marked = new ArrayList<>();
        // create and reportRemoval do nothing, so only obsolete marks are recorded.
        VolatileObjectService volatileObjectService = new VolatileObjectService() {
            @Override
            public void create(ReportObjectCreatedRequest request) {
            }

            @Override
            public void reportRemoval(ReportObjectRemovedRequest request) {
            }

            @Override
            public void markObsolete(MarkObsoleteRequest request) {
                request.getObjects().forEach(object -> marked.add(object.getObjectIdentifier()));
            }
        };
        // The discovery item id 1 and API volume id are what the stubs hand back for any vid.
        HpeNimbleVolume volume = new HpeNimbleVolume().setApiVolumeId("volume")
                .setDiscoveryItem(new HpeNimbleDiscoveryItem().setId(1L));
        HpeNimbleVolumeService volumeService = new HpeNimbleVolumeService(null, null, null) {
            @Override
            public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
                return Optional.of(volume);
            }

            @Override
            public void deleteApiVolume(HpeNimbleDiscoveryItem discoveryItem, String apiVolumeId) {
                // Every delete fails as if the volume were in use, so each destroy below ends
                // failed.
                throw new IllegalStateException("The volume " + apiVolumeId + " is in use");
            }
        };
        StorageSnapshotService snapshotService = new StorageSnapshotService(null, null) {
            @Override
            public String create(HpeNimbleDiscoveryItem discoveryItem, CreateSnapshotCommand command) {
                // Returning the requested name makes the snapshot ids snapshot-a and snapshot-b,
                // the values the assertions expect.
                return command.getName();
            }
        };
        // The same stub service is passed directly and inside HpeNimbleVolatileService, so marks
        // from either path land in one list.
        HpeNimbleStorageSnapshotDeviceServiceIntegration integration = new HpeNimbleStorageSnapshotDeviceServiceIntegration(null,
                volumeService, snapshotService, null, null, new HpeNimbleVolatileService(volatileObjectService, null), volatileObjectService);

        integration.doSnapshot(DoStorageSnapshotActionRequest.createSnapshotRequest("vid", "snapshot-a", "job a"));
        integration.doSnapshot(DoStorageSnapshotActionRequest.createSnapshotRequest("vid", "snapshot-b", "job b"));

        assertTrue(integration.doSnapshot(DoStorageSnapshotActionRequest.destroySnapshotRequest("vid", "snapshot-a", "clone-a")).isFailed());
        // Only snapshot-a is marked; snapshot-b, still held for job b, is left alone.
        assertEquals(List.of("snapshot-a"), marked);
        assertTrue(integration.doSnapshot(DoStorageSnapshotActionRequest.destroySnapshotRequest("vid", "snapshot-b", "clone-b")).isFailed());
        // The second failure appends its own name, and snapshot-a stays marked only once.
        assertEquals(List.of("snapshot-a", "snapshot-b"), marked);
    }
}
