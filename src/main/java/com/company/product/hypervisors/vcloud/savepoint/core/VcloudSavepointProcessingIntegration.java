/*
 * Converts vCloud plugin savepoints into savepoint entities for a backup repository or a tape
 * cartridge, and keeps the JSON metadata that travels with each savepoint. Building an entity
 * parses that metadata as VM metadata first, or else as vApp metadata, to set the copy, retention
 * and expiration fields, then adds disk and NIC records that point back to it. Editing metadata
 * picks the VM or vApp shape from the source object's backup object and returns UTF-8 JSON bytes.
 * Removal sends backup-object targets to the shared removal logic and virtual-machine targets to
 * the snapshot service, and wraps every failure in one checked exception type.
 */
package com.company.product.hypervisors.vcloud.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.SnapshotService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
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

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VcloudSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Removes savepoints whose removal target is a virtual machine.
     */
    @Autowired
    private SnapshotService snapshotService;
    /**
     * Logs the warning when a savepoint's hardware version cannot be read.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private BackupObjectService backupObjectService;
    /**
     * Resolves inventory vids to backup objects when metadata is edited and when child UUIDs are
     * collected.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The repository's vid becomes the storage vid on every disk of the new savepoint.
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // nothing to do here
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        // The tape cartridge's vid becomes the storage vid on every disk, as the repository does
        // in the backup path.
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, String storageVid) {
        // Only vCloud plugin savepoints are accepted, so both public wrap paths throw for any
        // other plugin type.
        if (!(psp instanceof VcloudPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);

        // create the savepoint db entity
        VcloudPluginSavepoint vcloudPsp = (VcloudPluginSavepoint) psp;

        // A hardware version that cannot be read is logged as a warning and stored as 0, so the
        // savepoint is still built.
        Long hwVersion = VcloudUtils.extractHwVersion(vcloudPsp.getHwVersion());
        if (hwVersion == null) {
            alerter.l7warn(
                    "services.bo.sp.invalid.version", new Object[]{String.valueOf(vcloudPsp.getHwVersion())});
            hwVersion = 0L;
        }

        // The memory size is divided by 1,048,576, so 4,294,967,296 becomes 4096. Check and
        // removal states start as NEUTRAL and the checked time is left empty. Raw source metadata
        // bytes are decoded as UTF-8 text or left null.
        Savepoint sp = new Savepoint()
            .setUuid(psp.getUuid())
            .setPreviousUuid(psp.getPreviousSavepointUuid())
            .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
            .setHwUuid(vcloudPsp.getHwUuid())
            .setHwVersion(hwVersion)
            .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
            .setConsumed(psp.getConsumedSize())
            .setName(psp.getName())
            .setCoreCount(vcloudPsp.getCoreCount())
            .setMemorySize(vcloudPsp.getMemorySize() / (1024 * 1024))
            .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
            .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
            .setChecked(null)
            .setCreated(psp.getCreated())
            .setVirtualDisks(disks)
            .setVirtualNics(nics)
            .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
            .setImmutableExpired(psp.getRetainUntilDate())
            .setBlockSize(psp.getBlockSize())
        ;

        // Copy date and job-retention flag are set only when metadata exists. Otherwise they keep
        // whatever defaults the entity has.
        if (sp.getMetadata() != null) {
            DateTime copied = null;
            boolean useJobRetention = false;
            VmMetadata vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VmMetadata.class);
            // The vApp shape is tried only when the VM parse returns null. A parse that throws is
            // not caught here and leaves the wrap method.
            if (vmMetadata != null) {
                copied = vmMetadata.getCopied();
                useJobRetention = vmMetadata.getUseJobRetention();
                // An expiration date in the metadata also marks the savepoint PROTECT_UNTIL.
                // Without one, the protection policy is not touched.
                if (vmMetadata.getExpired() != null) {
                    sp.setExpirationDate(vmMetadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                }
            } else {
                VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VappMetadata.class);
                if (vappMetadata != null) {
                    copied = vappMetadata.getCopied();
                    useJobRetention = vappMetadata.getUseJobRetention();
                    if (vappMetadata.getExpired() != null) {
                        sp.setExpirationDate(vappMetadata.getExpired());
                        sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                    }
                }
            }
            sp.setCopyDate(copied);
            sp.setUseJobRetention(useJobRetention);
        }

        // create the corresponding virtual disk and nic references
        if (psp.getVirtualDisks() != null) {
            // Disks and NICs are built after the savepoint because each one needs the savepoint as
            // its back reference.
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk disk = new Disk()
                    .setIdentifier(pboDisk.getIdentifier())
                    .setCapacityInKb(pboDisk.getCapacityKb())
                    .setName(pboDisk.getName())
                    .setSavepoint(sp);
                disk.setStorageVid(storageVid);

                disks.add(disk);
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                // A missing NIC identifier is stored as an empty string, never null.
                Nic nic = new Nic()
                    .setIdentifier(pboNic.getIdentifier() != null ? pboNic.getIdentifier() : "")
                    .setName(pboNic.getName())
                    .setNetworkVid(null) // if necessary, this must be filled in later
                    .setSavepoint(sp);

                nics.add(nic);
            }
        }

        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException("todo");
    }

    @Override
    public Collection<String> removeSavepoints(
            Identifiable targetObject,
            List<Savepoint> candidates,
            BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // skip the empty removal candidate list
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }

            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            }

            // Anything other than a backup object or a virtual machine is rejected. The catch
            // below wraps that rejection in the same way as every other failure.
            if (!(targetObject instanceof VirtualMachine)) {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }

            List<String> removedList = snapshotService.remove((VirtualMachine) targetObject, candidates);
            return removedList;
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        try {
            // VM metadata is tried first. If parsing throws, or returns null so that the getter
            // throws, the vApp shape is tried next.
            VmMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);

            return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
        } catch (Exception e) {
            try {
                VappMetadata md =
                        SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);

                return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
            } catch (Exception e1) {
                // When neither shape yields a job name and UUID, the shared EMPTY response is
                // returned instead of an error.
                return GetMetadataInfoResponse.EMPTY;
            }
        }
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        String metadataString = request.getSavepoint().getMetadata();
        // This stays empty if parsing or updating fails in the branches below, so the method then
        // returns a zero-length byte array.
        String metadata = "";

        // A backup object is looked up only for SourceObject or BackupObject sources. For any
        // other source it stays null and the VM branch is used later.
        BackupObject bo = null;
        Identifiable sourceObject = request.getSourceObject();
        if (sourceObject instanceof SourceObject) {
            SourceObject so = (SourceObject)sourceObject;
            bo = InventoryUtils.get(gr, so.getSourceVid());
        }
        else if (sourceObject instanceof BackupObject) {
            bo = (BackupObject)sourceObject;
        }

        // Savepoints without metadata always get fresh VM metadata, even when the source is a
        // vApp, because this check comes before the vApp check.
        if (metadataString == null) {
            VmMetadata vmMetadata = new VmMetadata();

            // Job UUID, job name, copy date and retention flag change only when the request
            // supplies them. Expiration and protection policy always take the request's values,
            // even null.
            if (request.getJobUuid() != null) {
                vmMetadata.setJobUuid(request.getJobUuid());
            }
            if (request.getJobName() != null) {
                vmMetadata.setJobName(request.getJobName());
            }
            if (request.getCopied() != null) {
                vmMetadata.setCopied(request.getCopied());
            }
            if (request.getUseJobRetention() != null) {
                vmMetadata.setUseJobRetention(request.getUseJobRetention());
            }
            vmMetadata.setExpired(request.getExpired());

            vmMetadata.setProtectedPolicy(DtoHelperService.convertTo(
                    PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

            metadata = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
        } else if ((bo != null) && (bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP)) {
            try {
                VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VappMetadata.class);

                if (request.getJobUuid() != null) {
                    vappMetadata.setJobUuid(request.getJobUuid());
                }
                if (request.getJobName() != null) {
                    vappMetadata.setJobName(request.getJobName());
                }
                if (request.getCopied() != null) {
                    vappMetadata.setCopied(request.getCopied());
                }
                if (request.getUseJobRetention() != null) {
                    vappMetadata.setUseJobRetention(request.getUseJobRetention());
                }
                vappMetadata.setExpired(request.getExpired());

                vappMetadata.setProtectedPolicy(DtoHelperService.convertTo(
                        PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

                // For a SourceObject, the child list is rebuilt from its children's backup
                // objects. For a BackupObject source, that object's own UUID is stored as the
                // child list.
                if (sourceObject instanceof SourceObject) {
                    SourceObject so = (SourceObject)sourceObject;
                    vappMetadata.setChildBackupObjectUuids(getChildBackupObjectUuids(so));
                }
                else if (sourceObject instanceof BackupObject) {
                    bo = (BackupObject)sourceObject;
                    vappMetadata.setChildBackupObjectUuids(bo.getUuid());
                }

                metadata = SerializationUtils.getSharedGsonInstance().toJson(vappMetadata);
            }
            catch (Exception e) {
            }
        } else {
            // Existing metadata that does not belong to a vApp backup object is parsed and updated
            // as VM metadata, with the same field rules as the fresh-metadata case.
            try{
                VmMetadata vmMetadata =
                        SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);

                if (request.getJobUuid() != null) {
                    vmMetadata.setJobUuid(request.getJobUuid());
                }
                if (request.getJobName() != null) {
                    vmMetadata.setJobName(request.getJobName());
                }
                if (request.getCopied() != null) {
                    vmMetadata.setCopied(request.getCopied());
                }
                if (request.getUseJobRetention() != null) {
                    vmMetadata.setUseJobRetention(request.getUseJobRetention());
                }
                vmMetadata.setExpired(request.getExpired());

                vmMetadata.setProtectedPolicy(DtoHelperService.convertTo(
                        PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));

                metadata = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
            }
            catch (Exception e) {
            }
        }

        // The JSON text goes back as UTF-8 bytes, the same encoding wrapSavepoint uses when it
        // decodes source metadata.
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        byte[] metadataString = savepoint.getSourceItemMetadata();
        // Missing metadata, a null parse result and a parse exception all return null rather than
        // an empty list.
        if (metadataString == null) {
            return null;
        }

        try {
            String childBackupObjectUuids = new String(metadataString, StandardCharsets.UTF_8);
            VappMetadata vappMetadata = SerializationUtils.getSharedGsonInstance().fromJson(childBackupObjectUuids, VappMetadata.class);

            if (vappMetadata == null) {
                return null;
            }

            // The child UUIDs come from the stored vApp metadata, the same field that
            // editSavepointInfoMetadata fills.
            return vappMetadata.getChildBackupObjectUuidList();
        }
        catch (Exception ex) {
            // todo alerter
            return null;
        }
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The vid's inventory class decides the column: vApps and VMs each have their own
        // savepoint id column, and any other class throws.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(itemVid);
        String columnName;
        if (Vapp.class.equals(typeInfo.getClazz())) {
            columnName = "vcloudVappSavepointId";
        }
        else if (VirtualMachine.class.equals(typeInfo.getClazz())) {
            columnName = "vcloudVmSavepointId";
        }
        else {
            throw new FeatureNotSupportedException();
        }

        return columnName;
    }

    private String getChildBackupObjectUuids(SourceObject sourceObject) {
        String str = null;
        // A source with no children list returns null. An empty list gives an empty string.
        if (sourceObject.getChildren() != null) {
            List<String> childBackupObjectUuids = new ArrayList<>();
            for (SourceObject child: sourceObject.getChildren()) {
                // Each child's target vid is resolved to a backup object, and children with no
                // backup object are skipped. If children resolve to "a", nothing and "b", the
                // result is "a,b".
                BackupObject childBackupObject = InventoryUtils.get(gr, child.getTargetVid());
                if (childBackupObject != null) {
                    childBackupObjectUuids.add(childBackupObject.getUuid());
                }
            }
            str = String.join(",", childBackupObjectUuids);
        }
        return str;
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // Always null, so no statistics are produced from vCloud savepoint metadata.
        return null;
    }

    @Override
    public boolean supportsSavepointProtectionPolicy(String sourceVid) {
        // Protection policies are supported only for vApp sources. Any other vid returns false.
        return VcloudJobUtils.isVapp(sourceVid);
    }
}
