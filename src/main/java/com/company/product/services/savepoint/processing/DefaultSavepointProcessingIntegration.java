/*
 * Fallback integration registered as a Spring component. Every operation that would create, wrap,
 * edit or remove savepoints, or read their metadata or child backup objects, throws
 * FeatureNotSupportedException. The query-style methods return fixed neutral values instead.
 * updateSavepoint does nothing, getMetadataInfo returns the shared empty response, and
 * getSavepointColumnName gives one fixed column. getStatisticsFromJson returns null.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DefaultSavepointProcessingIntegration implements SavepointProcessingIntegration {

    @Override
    public Savepoint wrapSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint) {
        throw new FeatureNotSupportedException();
    }


    /**
     * A no-op rather than a throw, so updating a savepoint through this integration leaves it
     * unchanged and does not fail.
     */
    @Override
    public void updateSavepoint(Savepoint savepoint, AbstractPluginSavepoint pluginSavepoint) {
    }


    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge targetTape, AbstractPluginSavepoint pluginSavepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns the shared EMPTY instance, with an empty job name and UUID and not a template, for
     * any input including null.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadata) {
        return GetMetadataInfoResponse.EMPTY;
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint pluginSavepoint) {
        throw new FeatureNotSupportedException();
    }

    /**
     * The itemVid argument is ignored; the returned name is the same field that
     * SavepointFilter.BO_ID filters on.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        return "backupObjectSavepointId";
    }

    /**
     * Returns null for any savepoint, so callers must treat a missing statistics string as a
     * normal outcome.
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint){
        return null;
    }

    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return true;
    }
}
