/*
 * Declares every call the plugin makes on a backup repository, from its lifecycle to its backup
 * objects, repairs, maintenance, self-backups and restore sessions. Lifecycle and listing calls
 * take a PluginBackupRepository directly, and the other operations take a request object. Only the
 * three session factories declare GenericException; the other methods report failure through the
 * success flag, error code and retry hint of the returned response.
 */
package com.company.product.api.plugin.features.repository;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A backup repository as the plugin sees it: its metadata, the backup objects it holds, their
 * maintenance, and the recovery sessions opened on its savepoints.
 */
public interface RepositoryService {

    /**
     * Create, open, attach and getBasicStats return RepositoryQueryResponse, so the caller also
     * gets the repository's uuid and space figures.
     */
    RepositoryQueryResponse create(PluginBackupRepository repository);

    RepositoryQueryResponse open(PluginBackupRepository repository);

    RepositoryQueryResponse attach(PluginBackupRepository repository);

    /**
     * Detach and destroy return only the base response, with no space figures.
     */
    RepositoryResponse detach(PluginBackupRepository repository);

    RepositoryResponse destroy(PluginBackupRepository repository);

    RepositoryQueryResponse getBasicStats(PluginBackupRepository repository);

    GetBackupObjectsResponse getBackupObjects(PluginBackupRepository repository, boolean disableConsumed);

    GetBackupObjectResponse getBackupObject(PluginBackupRepository repository, String backupObjectUuid, boolean disableConsumed);

    RepositoryResponse destroyBackup(PluginBackupRepository repository, String backupObjectUuid, AbstractPluginBackupObject.SOURCE_TYPE sourceType);

    RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, AbstractPluginBackupObject.SOURCE_TYPE sourceType);

    RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request);

    RepositoryResponse repairRepository(RepositoryRepairRequest request);

    RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request);

    /**
     * Pairs with RepositoryQueryResponse.hasMetadataBackup, which tells whether there is a
     * metadata backup to revert to or remove.
     */
    RepositoryResponse revertRepositoryMetadata(PluginBackupRepository repository);

    RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository repository);

    /**
     * The parameter type is abstract. Pass a RepositoryStartMaintenanceRequest, with its
     * checkAndRepair, consolidate and verify flags, to begin, or a
     * RepositoryResumeMaintenanceRequest to continue.
     */
    RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request);

    /**
     * Likewise takes either the start or the resume verification request for one backup object.
     */
    RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request);

    /**
     * Forms a pair with getSelfBackup: this call uploads a file with its metadata, and the other
     * writes a savepoint back into a local target file.
     */
    RepositoryResponse createSelfBackup(CreateSelfBackupRequest request);

    RepositoryResponse getSelfBackup(GetSelfBackupRequest request);

    /**
     * Takes the retention timestamp from SetObjectLockRequest; RepositoryQueryResponse carries an
     * objectLockSupported flag.
     */
    RepositoryResponse lockSavepointObject(SetObjectLockRequest request);

    /**
     * The three session factories share one request type and differ only in the session they
     * return: FlrSession, VirtualMountSession or NasFlrSession.
     */
    FlrSession createSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

    NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;
}
