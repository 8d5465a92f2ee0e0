/*
 * Builds the source and target entries of a job object summary, looking up each vid through the
 * GenericResolver. An item that is found gets its name, disk sizes, savepoint data, parent, power
 * state, networks, storages and replication figures; a vid that resolves to nothing gets
 * placeholder values instead. Disk sizes come from a JobSummaryIntegration picked by the source
 * item's hypervisor type. Mapped networks and storages are built from the object's component
 * mappings. The service keeps no state between calls.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ValidationUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobObjectSummaryService {
    /**
     * Resolves every vid used below (items, savepoints, storages, mapping targets) into inventory
     * objects.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only for tape recovery sources, to list the cartridges that hold a backup object.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    /**
     * Supplies the per-hypervisor JobSummaryIntegration map used for disk sizes.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * @param newTargetDto jobObject with non-existed target-vm
     */
    public JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, MappedItemDto newTargetDto,
            String jeStepVid) {
        JobObjectSummaryDto dto = new JobObjectSummaryDto();
        String savepointVid = sourceObject.getSavepointVid();
        // The source always takes the lookup path, so a source vid that no longer resolves still
        // yields a placeholder entry rather than null.
        MappedItemDto sourceDto = createMappedItemDtoForExisting(
                sourceObject.getSourceVid(),
                savepointVid,
                sourceObject,
                jeStepVid
        );
        dto.setSource(sourceDto);

        // just get target-vm and save it to appropriate field
        MappedItemDto targetDto = null != sourceObject.getTargetVid()
                ? createMappedItemDtoForExisting(sourceObject.getTargetVid(), savepointVid, sourceObject, jeStepVid)
                : newTargetDto;

        // The target is either the resolved existing target, built with the same savepoint and
        // step, or the caller's newTargetDto when the object has no target vid yet.
        dto.setTarget(targetDto);
        return dto;
    }

    /**
     * Branches on whether the vid resolves: a missing item gets placeholders, a found one gets the
     * full fill. savepointVid and jeStepVid may be null.
     */
    private MappedItemDto createMappedItemDtoForExisting(String itemVid, @N String savepointVid, SourceObject sourceObject,
                                                         @N String jeStepVid) { // TODO validate parameters
        MappedItemDto mappedItemDto = new MappedItemDto();

        Identifiable jobItem = InventoryUtils.get(gr, itemVid);
        if (jobItem == null) {
            createMappedItemDtoForMissingItem(itemVid, mappedItemDto);
        } else {
            createMappedItemDtoForExistingItem(itemVid, savepointVid, sourceObject, mappedItemDto, jobItem, jeStepVid);
        }

        return mappedItemDto;
    }

    private void createMappedItemDtoForMissingItem(String itemVid, MappedItemDto mappedItemDto) {
        // Placeholder values: size 0, power state UNKNOWN, zero savepoints and zero selected
        // folders, so a deleted item still shows as a row.
        mappedItemDto.setVid(itemVid)
                .setName(itemVid) // need to return vm-vid as name
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setSavepointCount(0)
                .setSelectedFolderCount(0)
        ;
    }

    private void createMappedItemDtoForExistingItem(String itemVid, @N String savepointVid, SourceObject sourceObject,
            MappedItemDto mappedItemDto, Identifiable jobItem, @N String jeStepVid) {
        // jobItem must implement Hierarchical or this cast throws; the parent itself may be null,
        // which only the last parent branch below checks.
        Identifiable sourceParent = (Identifiable) ((Hierarchical) jobItem).getParent();
        // Sizes are computed for the whole SourceObject, not for itemVid, so the source and target
        // entries built from one object get the same capacity and allocation. This call throws
        // FeatureNotSupportedException for an unsupported source.
        GetMarkedComponentsInfoResponse disksInfoResponse = getMarkedComponentsInfo(InventoryTypeService.toVid(sourceObject),
                sourceObject.getSourceVid(), sourceObject.getTargetVid(), savepointVid);
        long capacityKb = disksInfoResponse.getCapacityInKb();
        long allocatedKb = disksInfoResponse.getAllocatedInKb();

        // When this resolves to nothing, savepointName stays null and the last savepoint is taken
        // from the item's own list below.
        HasCreateDate savepointToUse = InventoryUtils.get(gr, savepointVid);

        DateTime savepointName = null == savepointToUse ? null : savepointToUse.getCreated();
        DateTime lastSavePoint = null;
        int savepointCount = 0;

        // Stays empty unless a backup type applies under the storage rules below.
        String localizedLastSavepointBackupType = "";
        if (jobItem instanceof HasSavepoints) {
            List<Savepoint> savepoints = ((HasSavepoints) jobItem).getSavepoints();
            // just calculate savepoint count
            savepointCount = savepoints == null ? 0 : savepoints.size();
            // With a chosen savepoint, its date becomes the last savepoint and the backup type
            // stays empty.
            if (null != savepointToUse) { // current situation - restore from backup or replica
                lastSavePoint = savepointToUse.getCreated();
            } else { // current situation is backup or for some reason savepoint not found
                if (null != savepoints && !savepoints.isEmpty()) {
                    // Example: with savepoints created by steps 5, 7 and 5 and jeStepVid for step
                    // 5, the third one is used; with no match, the last in the list.
                    Savepoint lastSp = resolveLastSavepoint(jeStepVid, savepoints);
                    lastSavePoint = lastSp.getCreated();
                    // backup type is shown for tape storages and repositories with incremental-with-full backups
                    Identifiable backupStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    // The storage is looked up from the object's target storage, not from the item
                    // itself.
                    if (backupStorage instanceof TargetTapeBackupStorage ||
                            (backupStorage instanceof BackupRepository && ((BackupRepository) backupStorage).isIncrementalWithFullBackup())) {
                        // Any type other than these three leaves the label empty.
                        if (Savepoint.TYPE.FULL == lastSp.getType()) {
                            localizedLastSavepointBackupType = Lang.get("common.backup.type.full");
                        } else if (Savepoint.TYPE.INCREMENTAL == lastSp.getType()) {
                            localizedLastSavepointBackupType = Lang.get("common.backup.type.incremental");
                        } else if (Savepoint.TYPE.UNKNOWN == lastSp.getType()) {
                            localizedLastSavepointBackupType = Lang.get("common.unknown");
                        }
                    }
                }
            }
        }

        mappedItemDto.setVid(itemVid)
                .setName(jobItem.getName())
                .setSizeKb(capacityKb)
                .setAllocatedKb(allocatedKb)
                .setSavepointTimestamp(savepointName)
                .setLastSavepointTimestamp(lastSavePoint)
                .setLocalizedLastSavepointBackupType(localizedLastSavepointBackupType);

        // Only the backup copy branch below reads this result.
        Identifiable targetStorageType = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());

        // Tape recovery from a cartridge: the parent vid is still the item's own parent, but the
        // name lists every cartridge that holds the backup object. jobItem must then be a
        // BackupObject.
        if (sourceObject.getJob().isRecoveryTapeBackup() && sourceParent instanceof TapeCartridge) {
            Set<String> parentNames = new HashSet<>();
            BackupObject bo = (BackupObject) jobItem;
            Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
            for (TapeCartridge cartridge : cartridges) {
                if (cartridge.getName() != null) {
                    parentNames.add(cartridge.getName());
                }
            }
            // Strips the brackets from Set.toString, so cartridges A and B give "A, B" in no fixed
            // order; cartridges with null names are skipped.
            String parentName = parentNames.toString().replace("[", "").replace("]", "");
            mappedItemDto.setParentVid(InventoryTypeService.toVid(sourceParent));
            mappedItemDto.setParentName(parentName);
            // Overrides the count taken from HasSavepoints with the backup object's own list.
            savepointCount = bo.getSavepoints().size();
        } else if (sourceObject.getJob().getType() == Job.TYPE.BACKUP_COPY && sourceParent instanceof TapeCartridge) {
            // For a backup copy whose source sits on a cartridge, the target storage is shown as
            // the parent instead of the cartridge.
            mappedItemDto.setParentVid(targetStorageType != null ? InventoryTypeService.toVid(targetStorageType) : null);
            mappedItemDto.setParentName(targetStorageType != null ? targetStorageType.getName() : null);
            savepointCount = ((BackupObject) jobItem).getSavepoints().size();
        } else {
            // Default case: the item's own parent, or null vid and name when it has none.
            mappedItemDto.setParentVid(sourceParent != null ? InventoryTypeService.toVid(sourceParent) : null);
            mappedItemDto.setParentName(sourceParent != null ? sourceParent.getName() : null);
            if (jobItem instanceof DiscoveryItemAware) {
                // The discovery item is expected to be non-null here, since its name is read
                // directly.
                DiscoveryItem di = ((DiscoveryItemAware) jobItem).getDiscoveryItem();
                String diVid = InventoryTypeService.toVid(di);
                String diName = di.getName();
                mappedItemDto.setDiVid(diVid);
                mappedItemDto.setDiName(diName);
            }
        }
        if (jobItem instanceof VmSummaryProvider) {
            // The hypervisor power state is mapped onto the API enum through DtoHelperService.
            ApiConstants.JOB_OBJECT_POWER_STATE powerState = DtoHelperService.convertTo(
                    ApiConstants.JOB_OBJECT_POWER_STATE.class, ((VmSummaryProvider) jobItem).getPowerState());
            mappedItemDto
                    .setPowerState(powerState)
                    .setNetworks(((VmSummaryProvider) jobItem).getNetworks())
                    .setStorages(((VmSummaryProvider) jobItem).getStorages())
                    .setSubType(((VmSummaryProvider) jobItem).getSubType())
            ;
        }

        // A virtual machine that reports no networks falls back to the names of networks it is
        // mapped to; mapped storages are not used here.
        if (jobItem instanceof VirtualMachine && CollectionUtils.isNullOrEmpty(mappedItemDto.getNetworks())) {
            Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = getMappedComponentType(sourceObject.getComponentMappings());
            mappedItemDto.setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS));
        }


        // A NAS share counts one selected folder per component mapping; its connection type must
        // be non-null.
        if (jobItem instanceof NasFileShare) {
            mappedItemDto.setPath(((NasFileShare) jobItem).getPath());
            mappedItemDto.setConnectionType(((NasFileShare) jobItem).getConnectionType().toString());
            mappedItemDto.setSelectedFolderCount(sourceObject.getComponentMappings().size());
        }


        // Only real-time replication objects with a target get these fields.
        if (sourceObject.getJob().getType() == Job.TYPE.REAL_TIME_REPLICATION && sourceObject.getTargetVid() != null) {
            Integer rpo = sourceObject.getRpo();
            Long journalSize = sourceObject.getJournalSize();
            // A missing journal size is shown as 0, and the RPO is shown only while the job is
            // RUNNING, otherwise -1.
            mappedItemDto.setJournalSize(journalSize == null ? 0 : journalSize)
                    .setRpo(rpo != null && Job.STATUS.RUNNING.equals(sourceObject.getJob().getStatus()) ? rpo : -1);
        }

        // Set last so the tape branches above can replace the count.
        mappedItemDto.setSavepointCount(savepointCount);
    }

    /**
     * Picks the savepoint created by the given job execution step if it exists, otherwise the last one.
     */
    private Savepoint resolveLastSavepoint(String jeStepVid, List<Savepoint> savepoints){
        Savepoint lastSp = null;
        // Without a step vid the search is skipped and the last savepoint is used.
        if (jeStepVid != null) {
            Long jeStepId = InventoryTypeService.getIdFromVid(jeStepVid);
            // The loop never breaks, so when several savepoints share the step the last match in
            // list order wins.
            for (Savepoint sp : savepoints) {
                if (Objects.equals(sp.getJobExecutionStepId(), jeStepId)) {
                    lastSp = sp;
                }
            }
        }
        if (lastSp == null) {
            // The list must be non-empty; the caller checks this before calling.
            lastSp = savepoints.get(savepoints.size() - 1);
        }
        return lastSp;
    }

    /**
     * Uses the object's own savepoint vid.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(SourceObject sourceObject) {
        return getMarkedComponentsInfo(InventoryTypeService.toVid(sourceObject), sourceObject.getSourceVid(),
                sourceObject.getTargetVid(), sourceObject.getSavepointVid());
    }

    /**
     * Dispatch order: a hypervisor-aware source goes to its integration, a missing source gives
     * NO_DATA, and in non-master tenant mode a valid vid whose type is both tenant-assignable and
     * a virtual machine gives EMPTY. Every other source throws.
     */
    public GetMarkedComponentsInfoResponse getMarkedComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid) {
        Identifiable sourceItem = InventoryUtils.get(gr, sourceVid);
        // call integration from hypervisor
        if (sourceItem instanceof HypervisorTypeAware) {
            CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();
            // An integration must be registered for the item's hypervisor type.
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
            return integration.collectComponentsInfo(vid, sourceVid, targetVid, savepointVid);
        } else if (sourceItem == null) {
            return GetMarkedComponentsInfoResponse.NO_DATA;
        } else if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && !MultitenancyInfoService.isMasterTenant()
                && ValidationUtils.isValidVid(sourceVid)) {
            // Reached when the source exists but is not hypervisor-aware; the type is read from
            // the vid itself.
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
            if (CanAssignToTenant.class.isAssignableFrom(typeInfo.getClazz())
                    && VirtualMachine.class.isAssignableFrom(typeInfo.getClazz())) {
                return GetMarkedComponentsInfoResponse.EMPTY;
            }
        }
        // Also reached when the tenant checks above do not match.
        throw new FeatureNotSupportedException("unsupported source");
    }

    /**
     * Sorts each mapping's target into storage or network names. componentMappings must be
     * non-null.
     */
    public Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> getMappedComponentType(List<? extends ComponentMapping> componentMappings) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = new HashMap<>(2);
        Set<String> mappedStorages = new HashSet<>(2);
        Set<String> mappedNetworks = new HashSet<>(2);
        for (ComponentMapping cm : componentMappings) {
            if (cm.getTargetVid() == null) {
                // Without a target vid, only a virtual disk with a non-empty target path counts,
                // normalized with Windows separators, so "C:/vm/../disks/d1.vmdk" becomes
                // "C:\disks\d1.vmdk".
                if (cm.getTarget() != null && !cm.getTarget().isEmpty() && InventoryTypeService.isVirtualDisk(cm.getSourceVid()))
                    mappedStorages.add(FilenameUtils.normalize(cm.getTarget(), false));
                continue;
            }
            // A NIC mapped to a special target is recorded under a localized label instead of a
            // resolved network name.
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && NetworkUtils.isSpecialTarget(cm.getTargetVid())) {
                mappedNetworks.add(getSpecialMappedNetworkName(cm.getTargetVid()));
                continue;
            }
            Identifiable target = InventoryUtils.get(gr, cm.getTargetVid());
            // Targets that no longer resolve are skipped; targets that are neither Storage nor Net
            // are ignored.
            if (target == null) continue;
            if (target instanceof Storage)
                mappedStorages.add(target.getName());
            else if (target instanceof Net)
                mappedNetworks.add(target.getName());
        }
        // Both keys are always present, each with a possibly empty set.
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES, mappedStorages);
        mappedComponents.put(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS, mappedNetworks);
        return mappedComponents;
    }

    /**
     * Returns the created time of the object's savepoint. The result is null when the vid is
     * invalid or the savepoint is gone.
     */
    public DateTime getTargetSavepointTimestamp(SourceObject sourceObject) {
        DateTime timestamp = null;
        String savepointVid = sourceObject.getSavepointVid();
        if (ValidationUtils.isValidVid(savepointVid)) { // then it must already exist
            HasCreateDate savepointToUse = InventoryUtils.get(gr, savepointVid);
            if (savepointToUse != null)
                timestamp = savepointToUse.getCreated();
        }
        return timestamp;
    }

    /**
     * Only isolated and not-connected special targets have labels; any other special vid throws.
     */
    private String getSpecialMappedNetworkName(String targetVid) {
        if (NetworkUtils.isIsolatedNetwork(targetVid))
            return Lang.get("network.mapping.services.job.isolated.connect");

        if (NetworkUtils.isNotConnectToNetwork(targetVid))
            return Lang.get("network.mapping.services.job.not.connect");

        throw new FeatureNotSupportedException("Unsupported special network VID: " + targetVid);
    }
}
