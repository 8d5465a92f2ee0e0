/*
 * Converts plugin-level savepoints from physical-machine backups into the service Savepoint model,
 * with its disks and NICs, and reads and rewrites the JSON metadata stored with each savepoint.
 * Both wrap entry points work out a storage vid, from a backup object's repository or from a tape
 * cartridge, and hand it to one private builder. That builder parses the stored metadata and
 * matches its per-disk entries to the savepoint's disks by name. Removal accepts only BackupObject
 * targets and wraps every failure. Several other hooks are unsupported and either throw
 * FeatureNotSupportedException or return null.
 */
package com.company.product.hypervisors.physical.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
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
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PhysicalSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The storage vid comes from the backup object's repository and ends up on every Disk
        // built for this savepoint.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // ignore
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // For tape, the cartridge itself supplies the storage vid that is written on each disk.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Only a PhysicalPluginSavepoint is accepted; any other subtype throws
     * FeatureNotSupportedException before anything is built.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        if (!(psp instanceof PhysicalPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        // The initial capacity of 5 is only a sizing hint; the lists hold as many entries as the
        // plugin savepoint has disks and NICs.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        PhysicalPluginSavepoint physicalPsp = (PhysicalPluginSavepoint) psp;
        // Memory size is divided by 1024 twice with no other scaling, so 8589934592 becomes 8192.
        // The raw metadata bytes are decoded as UTF-8 text, and null stays null.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(physicalPsp.getBiosGuid())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(physicalPsp.getCoreCount())
                .setMemorySize(physicalPsp.getMemorySize() / 1024 / 1024)
                .setOs(physicalPsp.getOs())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());
        // Metadata stays null when the savepoint has no source metadata; the disk loop below
        // relies on that to skip matching.
        PhysicalMetadata metadata = null;
        if (sp.getMetadata() != null) {
            metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), PhysicalMetadata.class);
            // The expiration date and the PROTECT_UNTIL policy are set only when the metadata
            // carries an expiry; otherwise both keep the values of a fresh Savepoint.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            // These two values are copied even when they are null in the metadata.
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }

        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk disk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setStorageVid(storageVid)
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);

                // These are the defaults a disk keeps when no metadata entry matches it: no
                // controller type and not a boot disk.
                String controllerType = null;
                Boolean isBoot = false;
                if (metadata != null && metadata.getDiskMetadataList() != null) {
                    for (PhysicalMetadata.DiskMetadata diskMetadata : metadata.getDiskMetadataList()) {
                        // Slashes in the disk identifier become underscores before the comparison,
                        // so "/dev/sda" matches an entry named "_dev_sda". The first matching
                        // entry wins, and a metadata entry with a null name would throw here.
                        if (diskMetadata.getName().equals(disk.getIdentifier().replaceAll("/", "_"))){
                            controllerType = diskMetadata.getControllerType();
                            isBoot = diskMetadata.getIsBoot();
                            break;
                        }
                    }
                }
                disk.setControllerType(controllerType);
                disk.setIsBoot(isBoot);
                disks.add(disk);
            }
        }

        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                // NICs get no network vid.
                Nic nic = new Nic()
                        .setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setNetworkVid(null)
                        .setSavepoint(sp);
                nics.add(nic);
            }
        }
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        // Physical savepoints provide no SavepointMetadata.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction)
            throws SavepointProcessingIntegrationException {
        try {
            // A null or empty candidate list returns an empty result before the target type is
            // checked.
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }
            if (!(targetObject instanceof BackupObject)) {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
            // The removal itself is delegated to removeBackupObjectSavepoints, which this class
            // does not define. Any Throwable from it, including the FeatureNotSupportedException
            // above, reaches the caller as SavepointProcessingIntegrationException.
            return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        // Only the job name and job uuid are read from the metadata JSON. The third argument is
        // always false.
        PhysicalMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        String metadataString = request.getSavepoint().getMetadata();
        PhysicalMetadata physicalMetadata = null;
        // A savepoint without metadata starts from an empty PhysicalMetadata, so editing creates
        // metadata where there was none.
        if (metadataString == null) {
            physicalMetadata = new PhysicalMetadata();
        } else {
            physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
        }
        // Job uuid, job name, copied and use-job-retention are overwritten only when the request
        // supplies them; otherwise the stored values survive.
        if (request.getJobUuid() != null) {
            physicalMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            physicalMetadata.setJobName(request.getJobName());
        }
        if (request.getCopied() != null) {
            physicalMetadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            physicalMetadata.setUseJobRetention(request.getUseJobRetention());
        }
        // Expiry and protected policy are always overwritten, so a request with a null expiry
        // clears a stored one.
        physicalMetadata.setExpired(request.getExpired());
        physicalMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

        String metadata2 = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);
        return metadata2.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // Column names are not supported for physical savepoints.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // No statistics are extracted; the result is always null.
        return null;
    }

}
