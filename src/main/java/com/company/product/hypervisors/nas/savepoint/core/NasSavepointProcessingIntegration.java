/*
 * Converts NAS plugin savepoints into generic Savepoint records and reads or edits their JSON
 * metadata. The backup-object and tape wrap entry points share one private builder. It rejects
 * non-NAS savepoints, copies fields, decodes metadata bytes as UTF-8 and applies expiration,
 * retention and copy date from the parsed NasMetadata. Editing metadata parses the stored JSON (or
 * starts empty), overlays the request fields and serializes the result back to UTF-8 bytes.
 * Removal is delegated to an inherited helper, and only backup-object targets are accepted.
 */
package com.company.product.hypervisors.nas.savepoint.core;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.job.backup.NasMetadata;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NasSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        // The backup object is not used; the result depends only on the plugin savepoint.
        return wrapSavepoint(psp);
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
        // Only the full size is refreshed, taken from the sources size; all other fields of sp
        // stay as they are.
        if (!(psp instanceof NasPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        sp.setFullSize(((NasPluginSavepoint) psp).getSourcesSize());
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp);
    }

    /**
     * Throws FeatureNotSupportedException for any savepoint that is not a NasPluginSavepoint.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp) {
        if (!(psp instanceof NasPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        // Check and removal states start as NEUTRAL with no checked value, and the sources size
        // serves as full size. Null metadata bytes give a null metadata string.
        final Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setFullSize(((NasPluginSavepoint) psp).getSourcesSize())
                .setName(psp.getName())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setMetadata(psp.getSourceItemMetadata() == null ? null
                        : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setBlockSize(psp.getBlockSize());

        // Metadata is parsed only when present. Expiration and the PROTECT_UNTIL policy are set
        // only for a non-null expiry, while the retention flag and copy date are copied even when
        // null.
        if (sp.getMetadata() != null) {
            final NasMetadata metadata = SerializationUtils.getSharedGsonInstance()
                    .fromJson(sp.getMetadata(), NasMetadata.class);
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            }
            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
        }

        return sp;
    }


    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION
            removeAction) throws SavepointProcessingIntegrationException {
        try {
            // A null or empty candidate list returns an empty list before the target type is
            // checked.
            if ((candidates == null) || (candidates.isEmpty()))
                return Collections.emptyList();
            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            }

            // Any other target type ends here, and the catch below wraps this exception like every
            // other failure.
            throw new FeatureNotSupportedException("unknown target for savepoint removal");
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString) {
        NasMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NasMetadata.class);
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false);
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        final String metadataString = request.getSavepoint().getMetadata();

        final NasMetadata nasMetadata;
        // Without stored metadata, editing starts from a fresh NasMetadata.
        if (metadataString == null) {
            nasMetadata = new NasMetadata();
        } else {
            nasMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, NasMetadata.class);
        }

        // Job uuid, job name, copy date and retention flag change only when the request supplies
        // them; null keeps the stored value.
        if (request.getJobUuid() != null) {
            nasMetadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            nasMetadata.setJobName(request.getJobName());
        }
        if (request.getCopied() != null) {
            nasMetadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            nasMetadata.setUseJobRetention(request.getUseJobRetention());
        }

        // Expiry is always overwritten, so a request with a null expiry clears a previously stored
        // expiration date.
        nasMetadata.setExpired(request.getExpired());
        final String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(nasMetadata);
        return metadataJson.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        return null;
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
