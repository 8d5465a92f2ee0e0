/*
 * Converts Nutanix plugin savepoints into generic Savepoint records and reads or rewrites the JSON
 * metadata attached to them. Both public wrap methods resolve a storage vid, either from the
 * backup object's repository or from a tape cartridge. They pass it to one private builder that
 * copies the plugin fields, parses the metadata for retention settings and adds one Disk per
 * plugin disk and one Nic per plugin NIC. Metadata is handled as NutanixMetadata JSON through the
 * shared Gson instance in UTF-8, so reading and writing use the same format.
 */
package com.company.product.hypervisors.nutanix.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixMetadata;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

@Component
public class NutanixSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {
    /**
     * Receives the backup alerter bean used to warn about savepoints whose hardware version cannot
     * be read.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The storage vid comes from the repository of the backup object, and every disk of the
        // resulting savepoint is tagged with it.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {

    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // The conversion matches the backup-object case, but the disks are tagged with the vid of
        // the tape cartridge that holds the savepoint.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // Only NutanixPluginSavepoint instances carry the hardware, core and memory fields read
        // below, so any other plugin savepoint type is rejected.
        if (!(psp instanceof NutanixPluginSavepoint)) throw new FeatureNotSupportedException();
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        NutanixPluginSavepoint pluginSavepoint = (NutanixPluginSavepoint) psp;

        Long hwVersion = null;
        // A failure while extracting the version leaves hwVersion null, just as a null result
        // does, so both reach the fallback below.
        try {
            hwVersion = NutanixUtils.extractHwVersion(pluginSavepoint.getHwVersion());
        }catch (Throwable t) {
            t.printStackTrace();
        }
        // An unreadable version does not stop the conversion: an alert names the raw value, and
        // the savepoint is stored with hardware version 0.
        if(hwVersion == null) {
            alerter.l7warn("nutanix.services.bo.sp.invalid.version", new Object[] {String.valueOf(pluginSavepoint.getHwVersion())});
            hwVersion = 0L;
        }

        // Memory size is divided by 1024*1024 with integer division, so 4294967296 becomes 4096
        // and 1572864 becomes 1. Source metadata bytes are decoded as UTF-8 text, or left null
        // when absent. Check and removal states start as NEUTRAL with no check time.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(pluginSavepoint.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(pluginSavepoint.getCoreCount())
                .setMemorySize(pluginSavepoint.getMemorySize()/(1024L*1024L))
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(psp.getSourceItemMetadata()==null?null:new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());

        // Only an expiry date that is present switches the policy to PROTECT_UNTIL; job retention
        // and copy date are copied whether they are set or not.
        if (sp.getMetadata() != null) {
            NutanixMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), NutanixMetadata.class);
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }

        // Each plugin disk becomes a Disk tagged with this call's storage vid and linked back to
        // sp. A null disk list adds no disks.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk disk = new Disk().setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setStorageVid(storageVid)
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                disks.add(disk);
            }
        }

        // NICs are linked to sp with no network vid, and a null NIC list adds no NICs.
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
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
        throw new FeatureNotSupportedException("todo");
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // Having nothing to remove yields an empty result before the target type is checked,
            // so any target is accepted in that case.
            if (candidates == null || candidates.size() == 0) return Collections.emptyList();
            if (!(targetObject instanceof BackupObject)) throw new FeatureNotSupportedException("unknown target for savepoint removal");
            return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);

        }catch (Throwable t) {
            // Every failure, including the unsupported-target exception above, reaches the caller
            // wrapped in SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        NutanixMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        // Reports the job name and job uuid from the JSON metadata, and the third value is always
        // false here.
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        String metadataString = request.getSavepoint().getMetadata();
        NutanixMetadata nutanixMetadata = null;
        // A savepoint without metadata starts from an empty NutanixMetadata, so the result is
        // still a complete JSON document.
        if (metadataString == null) {
            nutanixMetadata = new NutanixMetadata();
        } else {
            nutanixMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NutanixMetadata.class);
        }
        // A null request field keeps the stored job uuid, job name, copy date or job-retention
        // flag. Expiry and protected policy below are always overwritten, so a null expiry clears
        // a stored one. For example, a stored expiry plus a request carrying only a new job name
        // gives JSON with that name and no expiry.
        if (request.getJobUuid() != null) nutanixMetadata.setJobUuid(request.getJobUuid());
        if (request.getJobName() != null) nutanixMetadata.setJobName(request.getJobName());
        if (request.getCopied() != null) nutanixMetadata.setCopied(request.getCopied());
        if (request.getUseJobRetention() != null) nutanixMetadata.setUseJobRetention(request.getUseJobRetention());
        nutanixMetadata.setExpired(request.getExpired());
        nutanixMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        String metadata2 = SerializationUtils.getSharedGsonInstance().toJson(nutanixMetadata);
        // The result is returned as UTF-8 bytes, the same encoding that wrapSavepoint decodes.
        return metadata2.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The column name is the same for every item vid.
        return "nutanixVmSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
