/*
 * Carries out storage snapshot work on HPE Nimble volumes: creating and destroying snapshots,
 * exporting a snapshot by cloning it into a new volume, checking that a stored volume still
 * exists, and mapping volumes to VMware datastores. Export must follow a CREATE because it clones
 * the snapshot id the request names, and DESTROY removes both the exported clone and its snapshot.
 * The created-object reports from CREATE and export go into one synchronized list that doSnapshot
 * and exportSnapshotToHosts share, and a later DESTROY clears them or marks them obsolete. Most
 * failures are logged through the alerter and returned as failed responses rather than thrown;
 * refreshStorage and the two mapping scans are the exceptions.
 */
package com.company.product.hypervisors.nimble.snapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.dto.CloneHpeNimbleVolumeResponse;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.refresh.HpeNimbleVolumeAndDataStoreMappingOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {


    /**
     * The constructor parameter carries the same qualifier, which picks the discovery alerter bean
     * for injection.
     */
    @Qualifier("AlerterDiscovery")
    private final Alerter<EventConstants.SOURCE> alerter;
    private final HpeNimbleVolumeService volumeService;
    private final StorageSnapshotService storageSnapshotService;
    private final HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation;
    private final IntegrationLocatorService integrationLocatorService;
    private final HpeNimbleVolatileService volatileService;
    private final VolatileObjectService volatileObjectService;

    /**
     * Created-object reports from CREATE and export are held here until the DESTROY of their
     * snapshot either clears them on success or marks them obsolete on failure.
     */
    private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = Collections.synchronizedList(new ArrayList<>());

    @Override
    public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request) {
        try {

            // A volume vid with no stored volume throws ItemNoLongerExistsException here, which
            // the outer catch turns into a failed response carrying its message.
            HpeNimbleVolume volume = getHpeNimbleVolume(request.getStorageVid());
            HpeNimbleDiscoveryItem discoveryItem = volume.getDiscoveryItem();

            DoStorageSnapshotActionRequest.SNAPSHOT_ACTION action = request.getAction();
            // A null action makes the switch throw NullPointerException, and the outer catch
            // reports that too as a failed response.
            switch (action) {
                case CREATE:
                    CreateSnapshotCommand createSnapshotCommand = new CreateSnapshotCommand(volume.getApiVolumeId(), request.getSnapshotId());
                    createSnapshotCommand.setDescription(request.getSnapshotDescription());
                    // The snapshot id returned by the service, not the one requested, is the id
                    // reported as volatile and passed back in the response.
                    String createdSnapshotId = storageSnapshotService.create(discoveryItem, createSnapshotCommand);

                    //report snapshot as volatile
                 Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest =   volatileService.reportSnapshotCreatedRequest(discoveryItem, createdSnapshotId);
                   // A report is tracked only when the volatile service produced one; an empty
                   // Optional leaves the list unchanged.
                   reportSnapshotCreatedRequest.ifPresent(nonRemovedVolatileObjects::add);
                    return DoStorageSnapshotActionResponse
                            .succeeded()
                            .setSnapshotId(createdSnapshotId);

                case DESTROY:
                    try {
                        String givenSnapshotId = request.getSnapshotId();
                        String givenApiVolumeId = request.getExportedVolumeId();
                        // The exported clone is deleted before its source snapshot, so if the
                        // volume delete throws, the snapshot is not touched and the catch below
                        // handles the failure.
                        volumeService.deleteApiVolume(discoveryItem, givenApiVolumeId);
                        //report volume as volatile
                        volatileService.reportVolumeDeletedRequest(discoveryItem,givenApiVolumeId);

                        storageSnapshotService.deleteApiSnapshot(discoveryItem, givenSnapshotId);
                        volatileService.reportSnapshotDeletedRequest(discoveryItem,givenSnapshotId);
                        // Success drops only the reports of this snapshot and its exported clone.
                        nonRemovedVolatileObjects.removeAll(getReportsOf(request));

                        return DoStorageSnapshotActionResponse
                                .succeeded()
                                .setSnapshotId(givenSnapshotId);
                    } catch (Throwable throwable) {
                        // A failure in DESTROY marks the reports of this snapshot and its exported
                        // clone obsolete; those of other snapshots stay pending. If marking fails,
                        // they are kept so a later DESTROY tries again.
                        synchronized (nonRemovedVolatileObjects) {
                            List<ReportObjectCreatedRequest> requestObjects = getReportsOf(request);
                            if (!requestObjects.isEmpty()) {
                                try {
                                    // Mark this request's objects as obsoleted
                                    MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(requestObjects);
                                    volatileObjectService.markObsolete(markRequest);
                                    nonRemovedVolatileObjects.removeAll(requestObjects);
                                } catch (Throwable t) {
                                    alerter.error(t);
                                }
                            }
                        }
                        // A DESTROY failure is answered here with Utils.getDescription of the
                        // error and never reaches the outer catch, which would use the raw message
                        // instead.
                        return DoStorageSnapshotActionResponse
                                .failed(Utils.getDescription(throwable));
                    }

                default:
                    // This throw is caught by the outer catch below, so an unsupported action also
                    // ends as a failed response.
                    throw new FeatureNotSupportedException("Not supported action type: " + action);
            }
        } catch (Throwable throwable) {
            // Outer handler for lookup failures, CREATE failures and unsupported actions; only the
            // message text is passed to the alerter and put in the response, not the throwable
            // itself.
            alerter.error(throwable.getMessage());
            return DoStorageSnapshotActionResponse
                    .failed()
                    .setReason(throwable.getMessage());
        }
    }

    /**
     * The pending reports of the snapshot and the exported clone that a DESTROY request names.
     */
    private List<ReportObjectCreatedRequest> getReportsOf(DoStorageSnapshotActionRequest request) {
        // Streaming over a Collections.synchronizedList has to be synchronized on the list by
        // hand, because only its single calls are guarded. For example, with snapshot id "s1" and
        // exported volume id "v1", reports for "s1" and "v1" are returned and a report for "s2" is
        // left out.
        synchronized (nonRemovedVolatileObjects) {
            return nonRemovedVolatileObjects.stream()
                    .filter(report -> report.getObjectIdentifier().equals(request.getSnapshotId())
                            || report.getObjectIdentifier().equals(request.getExportedVolumeId()))
                    .collect(Collectors.toList());
        }
    }

    private HpeNimbleVolume getHpeNimbleVolume(String volumeVid) {

        // Turns a missing stored volume into ItemNoLongerExistsException with a localised message
        // naming the vid.
        Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
        if (!volumeOptional.isPresent()) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", volumeVid));
        }

        return volumeOptional.get();
    }

    @Override
    public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request) {
        try {
            HpeNimbleVolume originalVolume = getHpeNimbleVolume(request.getOriginalStorageVid());
            HpeNimbleDiscoveryItem discoveryItem = originalVolume.getDiscoveryItem();

            CloneVolumeCommand cloneVolumeCommand = new CloneVolumeCommand(request.getSnapshotId(), createRandomVolumeName());
            // The clone is made on the source volume's discovery item from the snapshot named in
            // the request, so that snapshot must already exist on the array.
            CloneHpeNimbleVolumeResponse createdVolumeResponse = volumeService.cloneHpeNimbleVolume(discoveryItem, cloneVolumeCommand);

            // The volume object is built here only from the clone response to be handed to the
            // volatile report; this method does not save it.
            HpeNimbleVolume createdVolume = new HpeNimbleVolume()
                    .setDiscoveryItem(createdVolumeResponse.getDiscoveryItem())
                    .setApiVolumeId(createdVolumeResponse.getApiVolumeId())
                    .setName(createdVolumeResponse.getName())
                    .setSerialNumber(createdVolumeResponse.getSerialNumber())
                    .setSnapshotCount(createdVolumeResponse.getSnapshotCount());

            Optional<ReportObjectCreatedRequest>  reportObjectCreatedRequest =   volatileService.reportVolumeCreatedRequest(discoveryItem,createdVolume);
            reportObjectCreatedRequest.ifPresent(nonRemovedVolatileObjects::add);
            // The WWN is taken from the clone's serial number. The api volume id returned here is
            // what a later DESTROY passes as its exported volume id, which lets getReportsOf find
            // this clone's report.
            return ExportStorageSnapshotResponse.succeeded()
                    .setVolumeWwn(createdVolume.getSerialNumber())
                    .setTargetName(createdVolumeResponse.getTargetName())
                    .setExportedVolumeId(createdVolume.getApiVolumeId());

        } catch (Throwable throwable) {
            alerter.error(throwable.getMessage());
            return ExportStorageSnapshotResponse.failed().setReason(throwable.getMessage());
        }
    }

    /**
     * A randomUUID string always has 36 characters and its first five are random hex digits, so
     * the suffix has 16^5 = 1,048,576 possible values. The lower-cased product acronym goes in
     * front, and the localised format string shapes the rest.
     */
    private String createRandomVolumeName() {
        // use only the first five chars of a random UUID in the name
        int volumeNameLength = 5;
        ProductVersion productVersion = VersionService.getProductVersion();
        return productVersion.getProductAcronymName().toLowerCase() + Lang.get("storage.volume.services.jobrunner.job.storage.volume.name.format", StringUtils.substring(UUID.randomUUID().toString(), 0, volumeNameLength));
    }

    @Override
    public void refreshStorage(String volumeVid) throws StorageNotFoundException, StorageServiceException {
        // There are two failure cases. If no volume is stored for the vid, it throws at once. If a
        // volume is stored but the array no longer has it, the stored record is deleted first and
        // then it throws, so the next refresh of that vid takes the first branch.
        Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
        if (!volumeOptional.isPresent()) {
            throw new StorageNotFoundException();
        }
        HpeNimbleVolume volume = volumeOptional.get();
        if(!volumeService.isHpeNimbleVolumeExisted(volume.getDiscoveryItem(), volume.getApiVolumeId())){
            volumeService.deleteHpeNimbleVolume(volume);
            throw new StorageNotFoundException();
        }
    }

    @Override
    public void scanMappingDevice(DiscoveryItem discoveryItem) {
        // Only discovery items whose type info says VMWARE are scanned; any other hypervisor type
        // throws FeatureNotSupportedException to the caller.
        TypeInfo typeInfo = getTypeInfo(discoveryItem);
        if(typeInfo.getHvType()  == CommonConstants.HvType.VMWARE) {
            //get all hpe nimble volumes
            List<HpeNimbleVolume> volumes = volumeService.getAllVolumes();
            //get all storages of this discovery item
            List<Storage> storages = new ArrayList<>();
            // Storages are gathered from every registered HypervisorStorageReaderIntegration, so
            // any reader that knows this discovery item adds its datastores.
            integrationLocatorService
                    .getIntegrations(HypervisorStorageReaderIntegration.class)
                    .getIntegrations()
                    .forEach(storageReader -> storages.addAll (storageReader.getStorageByDi(discoveryItem)));

            //match volumes with datastores
            volumeAndDataStoreOperation.scanVolumeAndDatastoreMapping(volumes, storages);
        } else {
            throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
        }
    }

     /**
      * Package-private wrapper over the static type lookup, shared by the scan and remove methods.
      */
     TypeInfo getTypeInfo(DiscoveryItem discoveryItem) {
         return InventoryTypeService.getTypeInfoFromInstance (discoveryItem);
    }

    @Override
    public void removeMappingDevice(DiscoveryItem discoveryItem) {
        TypeInfo typeInfo = getTypeInfo(discoveryItem);
        if(typeInfo.getHvType() == CommonConstants.HvType.VMWARE) {
            List<Storage> storages = new ArrayList<>();
            integrationLocatorService
                    .getIntegrations(HypervisorStorageReaderIntegration.class)
                    .getIntegrations()
                    .forEach(storageReader -> storages.addAll (storageReader.getStorageByDi(discoveryItem)));
            // Only the storages of this discovery item are passed, so mappings of other discovery
            // items are not part of the removal.
            volumeAndDataStoreOperation.removeDatastoreMapping(storages);
        } else {
            throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
        }
    }

    @Override
    public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long dataStorageId) {
        if(hvType == CommonConstants.HvType.VMWARE) {
            // The identity map widens Optional<HpeNimbleVolume> to
            // Optional<StorageSnapshotVolume>, because Optional is not covariant.
            return volumeService.getVolumeByDatastoreId(dataStorageId).map(volume -> volume);
        } else {
            // Unlike the scan and remove methods, an unsupported hypervisor type here is only
            // logged, and the caller gets an empty result.
            alerter.error(new FeatureNotSupportedException("unsupported hypervisor: " + hvType));
            return Optional.empty();
        }
    }

    /**
     * All collaborators come in through this constructor so the fields can be final; the qualifier
     * picks the discovery alerter bean.
     */
    public HpeNimbleStorageSnapshotDeviceServiceIntegration (@Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
                                                        HpeNimbleVolumeService volumeService,
                                                        StorageSnapshotService storageSnapshotService,
                                                        HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation,
                                                        IntegrationLocatorService integrationLocatorService,
                                                        HpeNimbleVolatileService volatileService,
                                                        VolatileObjectService volatileObjectService) {
        this.alerter = alerter;
        this.volumeService = volumeService;
        this.storageSnapshotService = storageSnapshotService;
        this.volumeAndDataStoreOperation = volumeAndDataStoreOperation;
        this.integrationLocatorService = integrationLocatorService;
        this.volatileService = volatileService;
        this.volatileObjectService = volatileObjectService;
    }
}
