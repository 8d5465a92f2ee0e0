/*
 * Converts Hyper-V plugin savepoints into Savepoint records and reads and rewrites the JSON
 * metadata stored with them. The repository and tape entry points each compute a storage vid and
 * share one private wrapSavepoint. That method copies the plugin fields and parses the metadata
 * with the shared Gson instance to set expiry, retention and copy date. It then builds one Disk
 * per plugin disk and one Nic per plugin nic. Metadata is always read through parse, so null and
 * empty strings mean "no metadata". Removal is delegated to the inherited backup-object removal,
 * and metadata lookup as SavepointMetadata always throws.
 */
package com.company.product.hypervisors.hyperv.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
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

/**
 * Savepoint processing for Hyper-V. It turns plugin savepoints into Savepoint records and reads or
 * rewrites their JSON metadata (HypervMetadata).
 */
@Component
public class HypervSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Repository path. The disks' storage vid comes from the backup object's repository.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The vid is computed before the type check in wrapSavepoint, so the repository is
        // resolved even for an unsupported savepoint type.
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
        // Same conversion as the repository path; only the storage vid of the disks differs.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Only HypervPluginSavepoint is accepted; any other type throws FeatureNotSupportedException.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // The check runs before anything is built, so other plugin types produce no partial
        // Savepoint.
        if (!(psp instanceof HypervPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // Disks and nics are added below, after sp exists, because each Disk and Nic is given sp
        // as its savepoint. The capacity of 5 is only an initial size.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        // Check and removal states always start NEUTRAL and checked starts null. The raw metadata
        // bytes become a UTF-8 string, and null bytes leave the metadata null.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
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
        HypervMetadata metadata = parse(sp.getMetadata());
        // Null or empty metadata gives null here and leaves expiry, policy, retention flag and
        // copy date unset. Malformed JSON throws from parse and aborts the conversion.
        if (metadata != null) {
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            // Unlike the expiry, these two values are copied whenever metadata exists, even when
            // they are null.
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }

        // A null plugin disk or nic list adds nothing. Every disk gets the same storage vid, taken
        // from the repository or the cartridge.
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
            for (PboNic pboNic : psp.getVirtualNics()) {
                nics.add(new Nic().setIdentifier(pboNic.getIdentifier())
                        .setName(pboNic.getName())
                        .setSavepoint(sp));
            }
        }
        return sp;
    }

    /**
     * Throws whatever savepoint is passed.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Only BackupObject targets are handled; every failure, an unsupported target included, is
     * wrapped in SavepointProcessingIntegrationException.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates,
                                              BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // This check comes before the target type check, so a null or empty candidate list
            // returns an empty list even for an unsupported target.
            if (candidates == null || candidates.isEmpty()) {
                return Collections.emptyList();
            }
            if (!(targetObject instanceof BackupObject)) {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
            // The actual removal and the returned strings come from the inherited
            // removeBackupObjectSavepoints.
            return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
        } catch (Throwable t) {
            // Catching Throwable also wraps the FeatureNotSupportedException above, so callers
            // only ever see SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Only the job name and uuid are read; metadata that cannot be read gives EMPTY.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        try {
            // The flag false is passed for every result. Malformed JSON throws inside the try and
            // also gives EMPTY, the same as null or empty metadata.
            HypervMetadata md = parse(metadataString);
            return md == null ? GetMetadataInfoResponse.EMPTY : new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
        } catch (Exception e) {
            return GetMetadataInfoResponse.EMPTY;
        }
    }

    /**
     * Starts from the existing metadata, or from a new one when there is none. Job uuid, job name,
     * copy date and retention flag change only when the request supplies them; expiry and protected
     * policy are always overwritten.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        // Unlike getMetadataInfo, malformed existing metadata is not caught here, and the parse
        // exception reaches the caller.
        HypervMetadata metadata = parse(request.getSavepoint().getMetadata());
        if (metadata == null) {
            metadata = new HypervMetadata();
        }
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
        // A null expiry or protected policy in the request clears the stored value. Example:
        // stored jobName A and a request carrying only a null expiry keep jobName A and remove the
        // expiry.
        metadata.setExpired(request.getExpired());
        metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        // The UTF-8 bytes of the shared Gson JSON match the UTF-8 decoding and Gson parse used
        // when the metadata is read back.
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * The same column name is returned for every item vid.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        return "backupObjectSavepointId";
    }

    /**
     * No statistics are produced; the result is always null.
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * Null and empty strings map to null without calling Gson. Anything else is parsed into
     * HypervMetadata, and malformed JSON throws.
     */
    private static HypervMetadata parse(String metadata) {
        return metadata == null || metadata.isEmpty() ? null
                : SerializationUtils.getSharedGsonInstance().fromJson(metadata, HypervMetadata.class);
    }
}
