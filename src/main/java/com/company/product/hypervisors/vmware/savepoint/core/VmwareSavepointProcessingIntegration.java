/*
 * Translates between the plugin's view of VMware savepoints and the stored Savepoint records. The
 * repository and tape paths both go through one private wrapSavepoint and differ only in the
 * storage vid stamped on every disk. Metadata travels as a UTF-8 JSON string of VmwareMetadata,
 * and every reader and writer here goes through parse, which maps null or empty to null. Removal
 * splits by target: backup objects go to the base class, while replica machines lose one snapshot
 * per savepoint and then have the removed savepoints dropped from the machine in one write.
 */
package com.company.product.hypervisors.vmware.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmwareMetadata;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Savepoint processing for VMware. It turns plugin savepoints into Savepoint records, reads or
 * rewrites their JSON metadata (VmwareMetadata), and removes the savepoints of backups and of
 * replica VMs, whose snapshots are named by the savepoint uuid.
 */
@Component
public class VmwareSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Used for the warning about an unreadable hardware version and for the errors of single
     * snapshot removals.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Removes the snapshot named by a savepoint uuid from a replica machine.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private GenericResolver gr;

    /**
     * Repository path. The disks' storage vid comes from the backup object's repository.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // nothing to do here
    }

    /**
     * Tape path. The disks' storage vid comes from the cartridge instead of a repository.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Only VmwarePluginSavepoint is accepted; any other type throws FeatureNotSupportedException.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // The type check comes first, so nothing is built or alerted for a foreign savepoint type.
        if (!(psp instanceof VmwarePluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // These lists are set on the Savepoint below and filled only after it is built; the disks
        // and NICs reach it through the same list instances.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        VmwarePluginSavepoint vmwarePsp = (VmwarePluginSavepoint) psp;

        // A hardware version that cannot be read is reported and stored as 0, so the savepoint is
        // still created.
        Long hwVersion = VirtualMachineService.parseHwVersion(vmwarePsp.getHwVersion());
        if (hwVersion == null) {
            alerter.l7warn("services.bo.sp.invalid.version", new Object[]{String.valueOf(vmwarePsp.getHwVersion())});
            hwVersion = 0L;
        }

        // Memory is divided by 1048576, so 4294967296 becomes 4096, and a null size stays null.
        // Metadata bytes are decoded as UTF-8, with null staying null. The check and removal
        // states start as NEUTRAL.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(vmwarePsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(vmwarePsp.getCoreCount())
                .setMemorySize(vmwarePsp.getMemorySize() == null ? null : vmwarePsp.getMemorySize() / (1024L * 1024L))
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // Only an expiry in the metadata switches the policy to PROTECT_UNTIL.
        VmwareMetadata metadata = parse(sp.getMetadata());
        // The metadata was parsed from the string just set; malformed JSON makes Gson throw, so
        // wrapping fails.
        if (metadata != null) {
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            // The retention flag and the copy date are copied even when they are null.
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }

        // Every disk gets the same storage vid, the repository's or the cartridge's.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                disks.add(new Disk().setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setStorageVid(storageVid)
                        .setName(pboDisk.getName())
                        .setSavepoint(sp));
            }
        }
        if (psp.getVirtualNics() != null) {
            // A NIC without an identifier is stored with an empty one, while the network lookup
            // uses the identifier as received.
            for (PboNic pboNic : psp.getVirtualNics()) {
                // the network is the one of the metadata, if the backup recorded it
                nics.add(new Nic().setIdentifier(pboNic.getIdentifier() != null ? pboNic.getIdentifier() : "")
                        .setName(pboNic.getName())
                        .setNetworkVid(metadata == null || metadata.getNicMap() == null ? null : metadata.getNicMap().get(pboNic.getIdentifier()))
                        .setSavepoint(sp));
            }
        }
        return sp;
    }

    /**
     * The location the metadata recorded; null when the savepoint has no metadata.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        try {
            VmwareMetadata metadata = parse(savepoint.getMetadata());
            // Metadata that is null or empty gives no placement at all.
            if (metadata == null) {
                return null;
            }
            return new VmwareSavepointMetadata(metadata.getLuVid(), metadata.getFolderVid(), metadata.getConfigurationDatastoreVid(),
                    metadata.getDiskMap(), metadata.getNicMap());
        } catch (Throwable t) {
            // Malformed JSON and any other failure arrive as a
            // SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Backup objects remove through the repository; replica VMs lose the snapshot of each savepoint.
     * A savepoint whose snapshot cannot be removed is reported and stays.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates,
                                              BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // When there is nothing to remove, an empty list is returned before the target is even
            // looked at.
            if (candidates == null || candidates.isEmpty()) {
                return Collections.emptyList();
            }
            if (targetObject instanceof BackupObject) {
                // Removal for a backup object is left entirely to the base class, with the remove
                // action passed along.
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            }
            if (!(targetObject instanceof VirtualMachine)) {
                // Only backup objects and VMware machines are handled; any other target fails.
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
            VirtualMachine vm = (VirtualMachine) targetObject;
            List<String> removed = new ArrayList<>();
            // Each snapshot removal stands alone: a failure is alerted and the loop goes on, so
            // that savepoint is left out of the result.
            for (Savepoint candidate : candidates) {
                try {
                    virtualMachineService.removeSnapshot(vm, candidate.getUuid());
                    removed.add(candidate.getUuid());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (!removed.isEmpty()) {
                // Only the removed uuids are dropped, inside one write. The machine is reattached
                // first, so the change is made and saved on the instance the write works with.
                gr.write(() -> {
                    VirtualMachine local = gr.reattach(vm);
                    local.getSavepoints().removeIf(sp -> removed.contains(sp.getUuid()));
                    gr.save(local);
                });
            }
            // The result lists only the uuids whose snapshot was removed, which lets the caller
            // tell a partial success.
            return removed;
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Only the job name and uuid are read; metadata that cannot be read gives EMPTY.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        // Exception is caught, so malformed JSON yields EMPTY just like null or empty metadata.
        try {
            VmwareMetadata md = parse(metadataString);
            return md == null ? GetMetadataInfoResponse.EMPTY : new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
        } catch (Exception e) {
            return GetMetadataInfoResponse.EMPTY;
        }
    }

    /**
     * Starts from the existing metadata, or from a new one when there is none, so the recorded
     * location stays. Job uuid, job name, copy date and retention flag change only when the request
     * supplies them; expiry and protected policy are always overwritten.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        // Unlike in getMetadataInfo, a malformed metadata string is not caught here and escapes
        // from parse.
        VmwareMetadata metadata = parse(request.getSavepoint().getMetadata());
        if (metadata == null) {
            metadata = new VmwareMetadata();
        }
        // A null field in the request keeps the stored value; in a new metadata that field stays
        // at its default.
        if (request.getJobUuid() != null) {
            metadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            metadata.setJobName(request.getJobName());
        }
        if (request.getCopied() != null) {
            metadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            metadata.setUseJobRetention(request.getUseJobRetention());
        }
        // A null expiry from the request clears any stored one.
        metadata.setExpired(request.getExpired());
        metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        // Returns the new metadata as UTF-8 JSON bytes; the savepoint itself is not changed here.
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * Backups keep their savepoints under the backup object, replica VMs under the VM.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        // The type is taken from the vid; anything that is not a VMware machine, backup objects
        // included, maps to the backup object column.
        if (VirtualMachine.class.equals(InventoryTypeService.getTypeInfoFromVid(itemVid).getClazz())) {
            return "vmwareVmSavepointId";
        }
        return "backupObjectSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * Null and empty both mean no metadata; anything else goes to the shared Gson instance.
     */
    private static VmwareMetadata parse(String metadata) {
        return metadata == null || metadata.isEmpty() ? null
                : SerializationUtils.getSharedGsonInstance().fromJson(metadata, VmwareMetadata.class);
    }
}
