package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collection;
import java.util.List;

/**
 * Bridge between plugin-level savepoint objects and service-level Savepoint handling.
 * Implementations may throw FeatureNotSupportedException for unsupported operations.
 */
public interface SavepointProcessingIntegration {

    /**
     * Creates a savepoint representation object from the plugin-level object.
     */
    Savepoint wrapSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint);


    /**
     * Copies plugin-side state onto an existing Savepoint. Implementations may leave it empty.
     */
    void updateSavepoint(Savepoint savepoint, AbstractPluginSavepoint oldPluginSavepoint);

    /**
     * Creates a savepoint representation object for a tape from the plugin-level object.
     */
    Savepoint wrapTapeSavepoint(TapeCartridge targetTape, AbstractPluginSavepoint pluginSavepoint);

    /**
     * Retrieves additional information about a savepoint from its metadata
     */
    SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException;

    /**
     * Returns the UUIDs of the savepoints actually removed.
     */
    Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException;

    GetMetadataInfoResponse getMetadataInfo(String path);

    byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest savepointMetadata);

    List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint pluginSavepoint);

    /**
     * The column used to look up savepoints, which may depend on itemVid.
     */
    String getSavepointColumnName(String itemVid);

    /**
     * Callers must allow a null result.
     */
    String getStatisticsFromJson(AbstractPluginSavepoint savepoint);

    /**
     * @return whether the latest savepoint name may be used as the backup object name
     */
    boolean useLatestSavepointNameAsBackupObjectName();

    /**
     * @param sourceVid vid of the source plugin for this integration
     * @return whether or not the savepoint protection policy is applicable
     */
    default boolean supportsSavepointProtectionPolicy(String sourceVid) {
        // Applies to every sourceVid unless an implementation overrides it.
        return true;
    }
}
