/*
 * Connects stored backup repositories and backup objects to a per-tenant repository service that a
 * universal plugin provides. Most public methods convert the repository to its plugin form, call
 * the plugin, and log the start and the result. They then map the response through
 * BackupDiscoveryUtils.handlePluginCallResult and wrap any throwable in
 * BackupDiscoveryServiceException. Create, open and attach share one path: it updates the stored
 * repository and, when discovery is allowed, lists the plugin's backup objects, reconciles the
 * stored ones against them, compares corruption counts before and after, and runs ICT. Maintenance
 * and verification collect missing savepoints through a listener and remove them in bulk after the
 * plugin call returns. The tenant-local plugin service is shared with the savepoint-destroy
 * operation and is dropped when a tenant is disabled.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.event.EventError103;
import com.company.product.services.backup.core.event.EventError186;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupRequest;
import com.company.product.services.backup.discovery.operation.DestroyBackupObjectSavepointsOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A single bean serves all tenants. Its only per-tenant state is the plugin repository service
 * held in the TenantLocal below; every injected collaborator is shared across tenants.
 */
@Service
public class BackupDiscoveryService {

    /**
     * Main log and alarm channel. Start, result and failure messages of this service go here, and
     * the corruption alarms are raised and dismissed through it.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Gets the full listing of discovered plugin backup objects, while the main channel only gets
     * their count. It is also handed to each plugin log service created in the TenantLocal
     * initializer.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Written to only by destroyBackupObject, and only after the plugin confirms that the object
     * was removed.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;
    /**
     * Used here only inside the TenantLocal initializer, to create the universal plugin instance
     * for a tenant.
     */
    @Autowired
    private PluginService pluginService;
    /**
     * Checks path use before create and open, and stores repository fields and stats taken from
     * plugin query responses.
     */
    @Autowired
    private BackupRepositoryService repositoryService;
    /**
     * Holds stored backup objects and savepoints. Reconciliation, the consumed-size lookup,
     * corruption counts and savepoint state updates all go through it.
     */
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private GenericResolver gr;
    /**
     * Run synchronously after a repository discovery and after a single backup object is
     * discovered. Its failures are logged and never fail the calling operation.
     */
    @Autowired
    private IctService ictService;
    /**
     * Read once per discovery for the backup size calculation switch, which defaults to true when
     * the setting is absent.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Gets this class's TenantLocal in init, so savepoint destruction is handed the same
     * per-tenant plugin service that this class calls.
     */
    @Autowired
    private DestroyBackupObjectSavepointsOperation destroyBackupObjectSavepointsOperation;
    /**
     * Removes savepoints that the store still lists but the plugin no longer has. It runs after
     * discovery updates and after maintenance or verification runs.
     */
    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;
    /**
     * Builds one plugin repository service per tenant on the first get(). A universal plugin
     * instance is created with a log service wired to the main and dump alerters, and only its
     * backup repository service is kept. A plugin creation failure is rethrown unchecked, and the
     * callers in this class catch it and wrap it into BackupDiscoveryServiceException.
     */
    private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<RepositoryService>() {
        @Override
        protected RepositoryService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getBackupRepositoryService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
            }
        }
    };

    /**
     * Selects which plugin call initializeRepository makes to get the repository query response.
     * Everything after that call is the same for all three values.
     */
    private enum OPERATION {
        OPEN,
        CREATE,
        ATTACH
    }

    /**
     * Hands this TenantLocal to the destroy operation once injection is complete, so both reach
     * the same per-tenant plugin instance.
     */
    @PostConstruct
    private void init() {
        destroyBackupObjectSavepointsOperation.setPluginRepositoryService(pluginRepositoryService);
    }

    /**
     * Removes the cached plugin service for the current tenant, so a later get() for that tenant
     * goes through initialValue again and creates a fresh plugin instance.
     */
    public void handleTenantDisable() {
        pluginRepositoryService.remove();
    }

    /**
     * Rejects a path already in use before the plugin is asked to create anything. It then runs
     * the shared path with consumed-size collection initially disabled and the metadata-backup
     * check skipped, so create never stops at METADATA_BACKUP_EXISTS. Any failure, including one
     * already wrapped by initializeRepository, is logged again as a create failure and wrapped
     * once more.
     */
    public RepositoryCallResponse create(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.create.start");
        try {
            repositoryService.checkBackupRepositoryPathInUse(br);

            boolean doDiscoverBackups = allowDoDiscoverBackups(br);

            return initializeRepository(br, pl, OPERATION.CREATE, doDiscoverBackups, true, true);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.create.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Makes the same path check as create, but passes disableConsumed false and does not skip the
     * metadata-backup check. An opened repository whose plugin reports a metadata backup therefore
     * returns METADATA_BACKUP_EXISTS before anything is stored.
     */
    public RepositoryCallResponse open(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.import.start");
        try {
            repositoryService.checkBackupRepositoryPathInUse(br);

            boolean doDiscoverBackups = allowDoDiscoverBackups(br);

            return initializeRepository(br, pl, OPERATION.OPEN, doDiscoverBackups, false, false);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.import.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Does not skip the metadata-backup check, so a plain attach can also stop with
     * METADATA_BACKUP_EXISTS.
     */
    public RepositoryCallResponse attach(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        return attach(br, pl, false);
    }

    /**
     * Unlike create and open, it makes no path-in-use check and has no outer catch, so failures
     * arrive from initializeRepository already logged and wrapped once. Passing skipMetadataBackup
     * true continues past an existing metadata backup.
     */
    public RepositoryCallResponse attach(BackupRepository br, ProgressListener pl, boolean skipMetadataBackup) throws BackupDiscoveryServiceException {
        alerter.l7info(Options.prefixedBy(br), "services.backup.br.attach.start");

        boolean doDiscoverBackups = allowDoDiscoverBackups(br);

        return initializeRepository(br, pl, OPERATION.ATTACH, doDiscoverBackups, true, skipMetadataBackup);
    }

    /**
     * Sends one repair request that carries the three caller flags, with null for the two other
     * request arguments. Progress jumps to 40 before the blocking plugin call and to 100 after it,
     * with nothing reported in between. A failure reported inside the response is logged as failed
     * but returned as a mapped result; only a thrown error becomes
     * BackupDiscoveryServiceException.
     */
    public RepositoryCallResponse repairRepository(BackupRepository br, boolean overwriteRepositoryMetadata, boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObject, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));

            RepositoryRepairRequest request = new RepositoryRepairRequest(pbr, null, null, overwriteRepositoryMetadata, overwriteRecoveredBackupObject, deleteNonRecoverableObject);
            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);

            alerter.l7info(Options.prefixedBy(br), response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed", String.valueOf(response));

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.repair.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Reuses the repository repair request, narrowed to one backup object by its UUID. Metadata
     * overwrite is off and recovered-object overwrite is on; only the delete flag comes from the
     * caller.
     */
    public RepositoryCallResponse repairBackupObject(BackupRepository br, BackupObject bo, boolean deleteNonRecoverableObject, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);

            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.repair.start", String.valueOf(pbr), String.valueOf(bo));

            // The two booleans are fixed here, so repairing one object never overwrites repository
            // metadata.
            RepositoryRepairRequest request = new RepositoryRepairRequest(pbr, null, null, false, true, deleteNonRecoverableObject);
            request.setBackupObjectUuid(bo.getUuid());

            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);

            alerter.l7info(Options.prefixedBy(br), response.isSuccess() ? "services.backup.bo.repair.success" : "services.backup.bo.repair.failed", String.valueOf(response));

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.repair.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same progress and result pattern as repairRepository, but calls the plugin's
     * space-reclaim repair, which takes no overwrite or delete flags.
     */
    public RepositoryCallResponse repairSpaceReclaim(BackupRepository br, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));

            RepositoryRepairSpaceReclaimRequest request = new RepositoryRepairSpaceReclaimRequest(pbr, null, null);
            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairSpaceReclaim(request);
            pl.report(100);

            alerter.l7info(Options.prefixedBy(br), response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed", String.valueOf(response));

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.repair.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Takes no progress listener because the plugin call is a single step; the response's success
     * flag picks the success or failure log key.
     */
    public RepositoryCallResponse revertRepositoryMetadata(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.revert.metadata.start", String.valueOf(pbr));

            RepositoryResponse response = pluginRepositoryService.get().revertRepositoryMetadata(pbr);

            alerter.l7info(Options.prefixedBy(br), response.isSuccess() ? "services.backup.br.revert.metadata.success" : "services.backup.br.revert.metadata.failed", String.valueOf(response));

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.revert.metadata.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Mirrors revertRepositoryMetadata for deleting the metadata backup. Both convert the
     * repository with desired values.
     */
    public RepositoryCallResponse removeRepositoryMetadataBackup(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.remove.metadata.backup.start", String.valueOf(pbr));

            RepositoryResponse response = pluginRepositoryService.get().removeRepositoryMetadataBackup(pbr);

            alerter.l7info(Options.prefixedBy(br), response.isSuccess() ? "services.backup.br.remove.metadata.backup.success" : "services.backup.br.remove.metadata.backup.failed", String.valueOf(response));

            return BackupDiscoveryUtils.handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.remove.metadata.backup.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Shared path for create, open and attach. The query response first updates the stored
     * repository. When discovery is allowed, the path then lists backup objects, reconciles the
     * stored objects against the list, creates the rest, compares corruption before and after,
     * runs ICT and refreshes stats. The returned result is the query mapping, except that a failed
     * listing call replaces it with the listing's result.
     */
    private RepositoryCallResponse initializeRepository(BackupRepository br, ProgressListener pl, OPERATION operation, boolean doDiscoverBackups, boolean disableConsumed, boolean skipMetadataBackup) throws BackupDiscoveryServiceException {
        try {
            pl.report(0);
            // This first conversion uses the repository as passed in. It is converted again after
            // the stored repository has been updated from the plugin.
            PluginBackupRepository pbr = toPluginType(br, true);

            RepositoryService pluginService = pluginRepositoryService.get();

            RepositoryQueryResponse repoQueryResponse;
            // Only the plugin call differs per operation. The default branch throws for any enum
            // value that has no matching call.
            switch (operation) {
                case OPEN:
                    repoQueryResponse = pluginService.open(pbr);

                    break;
                case CREATE:
                    repoQueryResponse = pluginService.create(pbr);

                    break;
                case ATTACH:
                    repoQueryResponse = pluginService.attach(pbr);

                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start2", String.valueOf(repoQueryResponse));

            // This early return comes before any stored repository or backup object changes and
            // before progress reaches 100. Attach with skipMetadataBackup true is the way past it.
            if (!skipMetadataBackup && repoQueryResponse.hasMetadataBackup()) {
                return new RepositoryCallResponse(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS, false);
            }

            RepositoryCallResponse attachResponse = BackupDiscoveryUtils.handlePluginCallResult(repoQueryResponse);
            RepositoryCallResponse callResponse = attachResponse;
            if (attachResponse.getResult() == REPOSITORY_RESULT.OK) {
                // Other stored repositories with the same plugin UUID are only logged as errors;
                // discovery of this repository goes on regardless.
                List<BackupRepository> list = gr.getMultipleByAttribute(BackupRepository.class, null, "uuid", repoQueryResponse.getUuid());
                if (!list.isEmpty()) {
                    for (BackupRepository otherRepository : list) {
                        if (!otherRepository.getId().equals(br.getId())) {
                            alerter.l7error(Options.prefixedBy(br), "services.backup.discovery.found.same.repo", otherRepository.getName());
                        }
                    }
                }

                // Later steps use the returned instance, including the second conversion to plugin
                // form and the final stats update.
                br = repositoryService.update(br, repoQueryResponse);
                pl.report(20);

                // always update repository backup object stats for sp based backup
                // when user configure to use the option Defer Refresh Enabled Items
                // (default disable consumed)
                if (br.isIncrementalWithFullBackup()) {
                    // With the setting on (the default), consumed sizes are collected for this
                    // repository type even when the caller disabled them. For example, create on
                    // such a repository passes true, and the flag becomes false here unless the
                    // setting is off.
                    boolean backupSizeCalc = settingsService.getBooleanValue("system.repository.refresh.backup.size.calculation", true);
                    if (backupSizeCalc) {
                        // is checked consumed has value
                        disableConsumed = false;
                    }
                } else {
                    // ignore disableConsumed
                    disableConsumed = false;
                }

                // Net effect: disableConsumed stays true only when the repository is
                // incremental-with-full, its size setting is off and the caller passed true
                // (create or attach). That is also the only case in which checkAndGetConsumedSize
                // does any work.
                alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start4", doDiscoverBackups, disableConsumed, String.valueOf(pbr));
                if (doDiscoverBackups) {
                    // Rebuilt from the repository just updated, so the listing and the per-object
                    // consumed-size lookups see the refreshed values.
                    pbr = toPluginType(br, true);

                    // this time stamp is to prevent the bo that has been create/update by ict
                    DateTime discoverStartTime = DatetimeUtils.getCurrentDatetime();

                    GetBackupObjectsResponse repoListResponse = pluginService.getBackupObjects(pbr, disableConsumed);
                    alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.start3", String.valueOf(repoListResponse));

                    RepositoryCallResponse listResponse = BackupDiscoveryUtils.handlePluginCallResult(repoListResponse);
                    // If the listing call fails, no stored backup object is touched. ICT and the
                    // stats update below still run, and the listing's result becomes the return
                    // value.
                    if (listResponse.getResult() == REPOSITORY_RESULT.OK) {
                        Collection<AbstractPluginBackupObject> pbos = repoListResponse.getBackupObjects();

                        // set the parent and child backup objects
                        backupObjectService.updateParentAndChildBOs(pbos);

                        // Storing all backup objects from the repository so we can check which objects do not exist anymore
                        Map<String, AbstractPluginBackupObject> pboMap = new HashMap<>(pbos.size());

                        // get existing boIds list before creating or updating.
                        List<Long> boIdList = backupObjectService.getIdsByRepository(br);

                        int progress = 20;
                        // The two object loops share 80 of the 100 progress points, starting from
                        // 20. With 40 listed objects each step adds 2.0, so 40 steps reach 100.
                        // With 30 objects each step adds about 2.67, but the int cast truncates
                        // after every step (20, 22, 24, ...), so 30 steps end at 80 before the
                        // final report of 100. The empty case avoids dividing by zero.
                        float progressAdd = pbos.size() == 0 ? 80.0F : 0.8F * (100.0F / pbos.size());
                        // Keyed by UUID. Each stored object matched below is removed, so the
                        // entries left afterwards are the plugin objects with no stored
                        // counterpart. If the listing repeats a UUID, only the last object for it
                        // is kept.
                        for (AbstractPluginBackupObject pbo : pbos) {
                            pboMap.put(pbo.getUuid(), pbo);
                        }
                        alerter.l7info(Options.prefixedBy(br), "services.backup.discovery.found.bos", pbos.size());
                        // Only the dump channel gets the full object listing; the main channel
                        // above gets just the count.
                        alerterDump.l7info(Options.prefixedBy(br), "services.backup.discovery.found.bos2", pbos.size(), CommonUtils.toString(pbos));

                        // Taken before any stored object is marked NOT_FOUND or updated, so the
                        // later comparison sees what the first loop changed.
                        RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);

                        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial",
                                initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                                initiallyCorruptedInfo.getTotalNotFoundSavepoint(),
                                initiallyCorruptedInfo.getTotalCorruptedSavepoint()
                        );

                        // Walks the IDs captured before any create or update, so objects created
                        // in the second loop are never revisited here. Each ID is loaded
                        // individually.
                        for (Long boId : boIdList) {
                            BackupObject bo = gr.get(BackupObject.class, boId);

                            AbstractPluginBackupObject pbo = pboMap.get(bo.getUuid());

                            if (pbo == null) {
                                // this case if corresponding backup object not found in the backup server, set the condition not found to bo.
                                alerter.l7warn(Options.prefixedBy(br), "services.backup.discovery.ict.bo.has.no.backup", bo.getName());
                                bo.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                                bo.setUpdated(DatetimeUtils.getCurrentDatetime());
                                gr.save(bo);
                                // Continuing here skips the progress step as well, so stored
                                // objects missing from the plugin do not advance the reported
                                // progress.
                                continue;
                            } else {
                                // update depends on time stamp
                                if (discoverStartTime.isBefore(bo.getUpdated())) {
                                    // An object updated after discovery began is left as it is. It
                                    // is still removed from the map below, so the second loop does
                                    // not create it again.
                                    alerter.l7info(Options.prefixedBy(bo), "services.backup.discovery.bo.skip.discover", bo.getUuid(), bo.getUpdated(), discoverStartTime);
                                } else {
                                    // The consumed size is resolved first; when collection is
                                    // enabled, the listed plugin object goes through unchanged.
                                    // Savepoints that the update reports missing are removed right
                                    // after, one object at a time.
                                    CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(
                                            br, checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed
                                    );

                                    removeNotFoundSavepoints(updateResponse);
                                }

                                // Removing each matched UUID here is what limits the second loop
                                // to plugin objects with no stored counterpart.
                                pboMap.remove(pbo.getUuid());
                            }

                            progress = (int) (progress + progressAdd);
                            pl.report(progress);
                        }

                        // we compare the corrupted info before and after check not found bo and checksum before calculating
                        RepositoryCorruptedInfo afterCorruptedInfo = backupObjectService.getCorruptedInfo(br);

                        // Runs before new objects are created, so the before-and-after comparison
                        // covers only changes to objects that were already stored.
                        checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, afterCorruptedInfo);

                        // Creates stored objects for every plugin object not matched above, with
                        // the same consumed-size step and savepoint cleanup as the update path. No
                        // timestamp check applies, since none of these had a stored record among
                        // the captured IDs.
                        for (AbstractPluginBackupObject pbo : pboMap.values()) {
                            CreateOrUpdateBackupObjectResponse response = backupObjectService.createOrUpdate(br, checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed);

                            removeNotFoundSavepoints(response);

                            progress = (int) (progress + progressAdd);
                            pl.report(progress);
                        }
                    } else {
                        callResponse = listResponse;
                    }

                    try {
                        // ICT runs synchronously, with the caller's progress listener as its stop
                        // listener. A failure is only logged, so a discovery that got this far
                        // still returns its result.
                        RunIctOnAllJobsRequest request = (RunIctOnAllJobsRequest) RunIctOnAllJobsRequest
                                .sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY)
                                .setStopListener(pl);

                        ictService.runIctOnAllJobs(request);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    // Stats are refreshed only when discovery ran, using the object count after
                    // both loops. When discovery is not allowed, only the update above touches the
                    // stored repository.
                    br = repositoryService.updateStats(br, repoQueryResponse, backupObjectService.getCountByRepository(br));
                }
            }
            pl.report(100);

            // An OK result is logged with the sizes and ratios from the query response. A non-OK
            // result is only a warning here and is returned, not thrown.
            if (callResponse.getResult() == REPOSITORY_RESULT.OK) {
                alerter.l7info(
                        Options.prefixedBy(br),
                        "services.backup.discovery.succeeded1",
                        repoQueryResponse.getFreeSize(),
                        repoQueryResponse.getAllocatedSize(),
                        repoQueryResponse.getTotalSize(),
                        repoQueryResponse.getDeduplicationRatio(),
                        repoQueryResponse.getCompressionRatio(),
                        repoQueryResponse.getRepositoryTime()
                );
            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.discovery.succeeded2", callResponse);
            }

            return callResponse;
        } catch (Throwable t) {
            // Any throwable from the steps above, including the unchecked plugin creation failure,
            // is logged as a discovery failure and wrapped. Create and open wrap it once more.
            alerter.l7error(Options.prefixedBy(br), "services.backup.discovery.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Pairs the updated backup object with its missing savepoints and removes them in one bulk
     * call. A failure is logged and swallowed, so one object's cleanup cannot abort the discovery
     * loop or the single-object call that uses it.
     */
    private void removeNotFoundSavepoints(CreateOrUpdateBackupObjectResponse response) {
        if (!response.getNotFoundSavepoints().isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(
                        CollectionUtils.map(
                                response.getBackupObject(),
                                response.getNotFoundSavepoints()),
                        true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes everything the maintenance listener collected during the plugin run. The raw map
     * from the listener interface is passed straight to the bulk request, and an empty map makes
     * no call at all.
     */
    private void removeNotFoundSavepoints(RepositoryMaintenanceRequest.MaintenanceListener listener) {
        Map notFoundSavepoints = listener.getNotFoundSavepoints();

        if (!notFoundSavepoints.isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(notFoundSavepoints, true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    // get consumed size for repository discovery
    private AbstractPluginBackupObject checkAndGetConsumedSize(
            BackupRepository br,
            PluginBackupRepository pbr,
            AbstractPluginBackupObject pbo,
            boolean disabledConsumed
    ) throws Exception {
        // avoid extra api calls to plugin
        if (!disabledConsumed || !br.isIncrementalWithFullBackup()) {
            // The listed object is returned untouched when consumed collection is on or the
            // repository is not incremental-with-full, so ordinary discovery makes no per-object
            // plugin call.
            return pbo;
        }

        // The lookup runs inside readAndReturn. When no stored object in this repository has the
        // UUID, the listed plugin object is returned as it is.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                AbstractPluginBackupObject finalPbo = pbo;

                // find bo, it should be existing bo in discovery
                BackupObject bo = backupObjectService.getBoByUuidAndRepository(pbo.getUuid(), br);
                if (bo != null) {
                    boolean boZeroSize = false;
                    boolean lastSpZeroSize = false;
                    boolean boSizeDiffTotalSpSize = false;
                    boolean needConsumed = false;
                    // A fresh plugin read is needed in three cases, checked in order. First, the
                    // stored consumed size is null or zero. Otherwise, the last savepoint's
                    // consumed size is null. Otherwise, the stored size differs from the sum over
                    // the object's savepoints. For example, a stored 500 against savepoints of 200
                    // and 250 (sum 450) triggers a fetch, while a stored 450 skips it and copies
                    // 450 onto the listed object.
                    if ((bo.getStats().getConsumed() == null) || (bo.getStats().getConsumed() == 0)) {
                        // we have to check
                        boZeroSize = true;
                        needConsumed = true;
                    } else {
                        Savepoint lastSp = bo.getLastSavepoint();
                        // check last savepoint consumed
                        lastSpZeroSize = needConsumed = (lastSp != null) && (lastSp.getConsumed() == null);
                        if (!needConsumed) {
                            // compare with the total consumed size of all savepoints
                            long totalConsumed = bo.getTotalSavepointConsumedSize();
                            // The stored boxed value is unboxed against the primitive sum. It
                            // cannot be null here, because the first branch handled null.
                            if (bo.getStats().getConsumed() != totalConsumed) {
                                boSizeDiffTotalSpSize = true;
                                needConsumed = true;
                            }
                        }
                    }

                    if (needConsumed) {
                        RepositoryService pluginService = pluginRepositoryService.get();
                        // call plugin to get consumed size
                        GetBackupObjectResponse response = pluginService.getBackupObject(pbr, pbo.getUuid(), false);
                        // The fetched object replaces the listed one only when the plugin returns
                        // one; otherwise the listed object is returned unchanged.
                        if (response.getBackupObject() != null) {
                            finalPbo = response.getBackupObject();
                            // The savepoint summary and totalSpSize exist only for the log entry
                            // below. They are logged next to the object's own consumed size and do
                            // not change the result.
                            StringBuilder spLogBuilder = new StringBuilder("RP(s): [");
                            long totalSpSize = 0;
                            for (AbstractPluginSavepoint pluginSp : finalPbo.getSavepoints()) {
                                totalSpSize += pluginSp.getConsumedSize();
                                spLogBuilder.append("{");
                                spLogBuilder.append(MessageFormat.format("UUID=\"{0}\", size={1}, uncompressed size={2}", pluginSp.getUuid(), pluginSp.getConsumedSize(), pluginSp.getUncompressedSize()));
                                spLogBuilder.append("}");
                            }
                            spLogBuilder.append("]");

                            alerter.l7info(Options.prefixedBy(br),
                                    "services.backup.discovery.bo.get.consumed.size",
                                    finalPbo.getUuid(),
                                    boZeroSize,
                                    lastSpZeroSize,
                                    boSizeDiffTotalSpSize,
                                    finalPbo.getConsumedSize(),
                                    totalSpSize,
                                    spLogBuilder.toString()
                            );
                        }
                    } else {
                        // No fetch is needed, so the stored consumed size, which already matches
                        // its savepoints, is copied onto the listed object that createOrUpdate
                        // receives.
                        finalPbo.setConsumedSize(bo.getStats().getConsumed());
                    }
                }

                return (T) finalPbo;
            }
        });
    }

    /**
     * Lightweight refresh: only basic repository stats are fetched, with useDesiredValues false,
     * and the stored stats are updated with the current object count. Backup objects are not
     * listed or touched. A non-OK result is logged as a warning and returned.
     */
    public RepositoryCallResponse discoverRefresh(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.start", String.valueOf(pbr));

            RepositoryQueryResponse repoResponse = pluginRepositoryService.get().getBasicStats(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                repositoryService.updateStats(br, repoResponse, backupObjectService.getCountByRepository(br));

                alerter.l7info(Options.prefixedBy(br), "services.backup.br.refresh.succeeded1", repoResponse.getFreeSize(), repoResponse.getTotalSize(), repoResponse.getDeduplicationRatio(), repoResponse.getCompressionRatio());
            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.br.refresh.succeeded2", response.getResult());
            }

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.refresh.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Runs plugin maintenance over the whole repository. Progress and stop checks are passed to
     * the plugin as callbacks, so the plugin drives progress and is stopped through the caller's
     * listener. Each savepoint state the plugin reports is stored immediately through the
     * listener, while missing savepoints are removed only after the plugin call has returned.
     */
    public RepositoryCallResponse startMaintenance(BackupRepository br, boolean selfHealing, boolean spaceReclaim, boolean verifyBackups, boolean resume, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.maintenance.start", selfHealing, spaceReclaim, verifyBackups, resume, String.valueOf(pbr));

            // Plugin progress values are divided by 100 before reaching the caller's listener, and
            // the stop check is the listener's own isStopped.
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
            StopCheckCallback pluginStop = pl::isStopped;

            // Maintenance event listener, not-found savepoints are automatically removed
            RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener = getMaintenanceListener(br);

            // A resume request is used when resuming; otherwise a start request is built and
            // configured with the self-healing, space-reclaim and verify switches.
            RepositoryMaintenanceRequest request = resume
                    ? new RepositoryResumeMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    : new RepositoryStartMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    .setCheckAndRepair(selfHealing)
                    .setConsolidate(spaceReclaim)
                    .setVerify(verifyBackups);

            RepositoryResponse repoResponse = pluginRepositoryService.get().startMaintenance(request);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.maintenance.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            // Severity and message key follow the mapped result: INFO with succeeded1 for OK,
            // WARNING with succeeded2 otherwise. The same pattern recurs in the plugin calls
            // below.
            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.maintenance.succeeded1" : "services.backup.br.maintenance.succeeded2"),
                    response);

            // Runs after the plugin call and the result logging, when everything the listener
            // collected during the run is known.
            removeNotFoundSavepoints(maintenanceListener);
            pl.report(100);

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.maintenance.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Each listener owns a fresh map, so savepoints collected in one run never carry over to
     * another. Every report updates savepoint states in the store right away, and only the
     * savepoints the store reports missing are kept for later bulk removal. A report that fails is
     * logged and dropped, so the plugin run continues.
     */
    private RepositoryMaintenanceRequest.MaintenanceListener getMaintenanceListener(final BackupRepository br) {
        return new RepositoryMaintenanceRequest.MaintenanceListener() {
            private final Map<BackupObject, List<Savepoint>> notFoundSavepoints = new HashMap<>();

            @Override
            public void report(String boUuid, String[] spUuid, RepositoryMaintenanceRequest.MaintenanceListener.STATE[] state) {
                try {
                    UpdateSavepointStateResponse response = backupObjectService.updateSavepointState(br, boUuid, spUuid, state);

                    if (!response.getNotFoundSavepoints().isEmpty()) {
                        // Keyed by backup object, so a second report for the same object replaces
                        // its earlier missing list instead of adding to it.
                        notFoundSavepoints.put(response.getBackupObject(), response.getNotFoundSavepoints());
                    }
                } catch (BackupObjectServiceException e) {
                    alerter.error(e);
                }
            }

            @Override
            public Map getNotFoundSavepoints() {
                return notFoundSavepoints;
            }
        };
    }

    /**
     * Verifies a single backup object. Its repository is loaded from the object inside
     * readAndReturn, and the same listener and post-call cleanup as repository maintenance are
     * used, with resume choosing the resume request. Start and failure logs use the object's
     * prefix; the result log uses the repository's.
     */
    public RepositoryCallResponse startBackupObjectVerification(BackupObject bo, boolean resume, ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            BackupRepository br = getBr(bo);
            PluginBackupRepository pbr = toPluginType(br, false);

            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.start", bo.getUuid(), resume, String.valueOf(pbr));

            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
            StopCheckCallback pluginStop = pl::isStopped;

            // Maintenance event listener, not-found savepoints are automatically removed
            RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener = getMaintenanceListener(br);

            BackupObjectMaintenanceRequest request = resume
                    ? new BackupObjectResumeVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop)
                    : new BackupObjectStartVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop);

            RepositoryResponse repoResponse = pluginRepositoryService.get().startBackupObjectMaintenance(request);

            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.verification.returned", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.verification.succeeded1" : "services.backup.bo.verification.succeeded2"),
                    response);

            removeNotFoundSavepoints(maintenanceListener);
            pl.report(100);

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bo.verification.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Asks the plugin to detach the repository and maps the result. No stored repository or backup
     * object is changed here.
     */
    public RepositoryCallResponse detach(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);

            alerter.l7info(Options.prefixedBy(br), "services.backup.br.detach.start", String.valueOf(pbr));

            RepositoryResponse repoResponse = pluginRepositoryService.get().detach(pbr);
            alerter.l7info(Options.prefixedBy(br), "services.backup.br.detach.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.detach.succeeded" : "services.backup.br.detach.failed"),
                    response);

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.br.detach.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Takes the plugin form directly, so it needs no stored repository entity. Log prefixes come
     * from the plugin object through CustomOptions.
     */
    public RepositoryCallResponse destroyBackupRepository(PluginBackupRepository pbr) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start", String.valueOf(pbr));

            RepositoryResponse repoResponse = pluginRepositoryService.get().destroy(pbr);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.removal.succeeded" : "services.backup.br.removal.failed"),
                    response);

            return response;
        } catch (Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    public RepositoryCallResponse destroyBackupObject(BackupRepository br, BackupObject bo, BackupObject.REMOVE_ACTION removeAction) throws BackupDiscoveryServiceException {
        // Name and UUID are read before the try, so the catch can log them even when the
        // conversion or the plugin call fails.
        String uuid = bo.getUuid();
        String name = bo.getName();

        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start", name, uuid);

            PluginBackupRepository pbr = toPluginType(br, false);

            // The object's source type is converted to the plugin's form, since the destroy call
            // takes it alongside the UUID.
            RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start2", name, uuid, String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    Options.prefixedBy(br),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed"),
                    name, uuid, response);

            // The lifecycle entry, with its remove action, is written only after the plugin
            // confirms removal. A non-OK result is only logged and returned.
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                alerterBackupLifecycle.l7info(
                        "services.bo.lifecycle.removed",
                        bo.getUuid(),
                        bo.getName(),
                        removeAction);
            }

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.removal.failed", name, uuid, Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    public BackupObject discoverBackupObject(BackupRepository br, AbstractPluginBackupObject pbo) throws BackupDiscoveryServiceException {
        // Display name for the log entries. It is the first savepoint's name, or the UUID when the
        // savepoint list is null or empty; an object whose savepoints are named a then b logs as
        // a.
        String initialName = pbo.getSavepoints() == null || pbo.getSavepoints().size() == 0
                ? pbo.getUuid()
                : pbo.getSavepoints().get(0).getName();
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start", initialName);

            PluginBackupRepository pbr = toPluginType(br, false);

            GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, pbo.getUuid(), false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));

            // Unlike the repository-level calls, a non-OK result or a missing object is thrown
            // here, and the catch below logs and wraps it again.
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
            }

            AbstractPluginBackupObject loadedPbo = repoResponse.getBackupObject();
            if (loadedPbo == null) {
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object"));
            }

            // The freshly fetched object takes the child flag and child UUIDs from the passed
            // object, so the caller's parent-child links survive the reload.
            loadedPbo.setIsChild(pbo.getIsChild());
            loadedPbo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
            pbo = loadedPbo;

            // Passes false for disableConsumed, so the full fetched sizes are used for this single
            // object.
            CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);

            removeNotFoundSavepoints(updateResponse);

            BackupObject bo = updateResponse.getBackupObject();

            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());

            try {
                // ICT runs synchronously once the object is stored. A failure here is only logged,
                // and the stored object is still returned.
                RunIctOnAllJobsRequest request = RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_CREATED_BACKUP_OBJECT);

                ictService.runIctOnAllJobs(request);
            } catch (Throwable t) {
                alerter.error(t);
            }

            return bo;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.update.failed", initialName, Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    // refresh existing bo with loaded sp
    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupDiscoveryServiceException {
        // Name is taken up front so the failure log can use it.
        String initialName = bo.getName();
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start", initialName);

            PluginBackupRepository pbr = toPluginType(br, false);

            GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
            }

            AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
            if (pbo == null) {
                // mark the backup object as not found
                backupObjectService.updateState(CollectionUtils.arl(bo), Hierarchical.CONDITION.NOT_FOUND);
                // The NOT_FOUND state update is made before the exception is thrown, so the object
                // is marked even though the call reports failure.
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object"));
            }

            // Same update and savepoint cleanup as discoverBackupObject, but no ICT run follows.
            CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);

            removeNotFoundSavepoints(updateResponse);

            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());

            return bo;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.update.failed", initialName, Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Adds one savepoint to a stored object. For incremental-with-full repositories, or a SaaS
     * repository whose given savepoint has no consumed size, the savepoint is first replaced by
     * the plugin's own copy, found by UUID in a fresh fetch of its backup object. Otherwise the
     * given savepoint is stored as it is.
     */
    public Savepoint discoverBackupObjectSavepoint(BackupObject bo, AbstractPluginSavepoint psp) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.create.start", psp.getName(), psp.getUuid());

            BackupRepository br = gr.reattach(bo.getRepository());
            // add saas and sp consumed null check
            if (br.isIncrementalWithFullBackup() ||
                    (br.isSaasRepository() && psp.getConsumedSize() == null)) {

                // disabledConsumed is false to get consumed
                PluginBackupRepository pbr = toPluginType(br, true);

                GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
                alerter.l7info(Options.prefixedBy(br), "services.backup.bos.create.start2", bo.getName(), String.valueOf(repoResponse));

                RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
                if (response.getResult() != REPOSITORY_RESULT.OK) {
                    throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
                }

                AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
                if (pbo == null) {
                    throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object"));
                }

                AbstractPluginSavepoint reloadedPsp = null;
                // Linear search by UUID, where the first match wins. If the fetched object no
                // longer lists the savepoint, the call fails instead of storing the given copy.
                for (AbstractPluginSavepoint boPsp : pbo.getSavepoints()) {
                    if (boPsp.getUuid().equals(psp.getUuid())) {
                        reloadedPsp = boPsp;
                        break;
                    }
                }

                if (reloadedPsp == null) {
                    throw new BackupDiscoveryServiceException(Lang.get("services.backup.bos.no.savepoint"));
                }

                psp = reloadedPsp;
            }

            Savepoint sp = backupObjectService.addSavepoint(bo, psp);

            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.create.succeeded", psp.getName(), psp.getUuid());

            return sp;
        } catch (Throwable t) {
            // By this point the name may come from the reloaded savepoint, which shares its UUID
            // with the given one.
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.create.failed", psp.getName(), Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates entirely to the destroy operation, which was given the tenant-local plugin service
     * in init, and returns that operation's result unchanged.
     */
    public Collection<String> destroyBackupObjectSavepoints(BackupObject bo, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction, ProgressListener pl) throws BackupDiscoveryServiceException {
        return destroyBackupObjectSavepointsOperation.run(bo, savepoints, removeAction, pl);
    }

    /**
     * Uploads a local file as a self backup under the request's backup UUID. The progress listener
     * is optional: without one, the plugin gets null progress and stop callbacks. Metadata is sent
     * as UTF-8 JSON bytes.
     */
    public RepositoryCallResponse uploadSelfBackup(UploadSelfBackupRequest request) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(request.getBackupRepository(), false);

            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start", String.valueOf(pbr));

            ProgressListener pl = request.getProgressListener();
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = pl == null ? null : i -> pl.report(i / 100);
            StopCheckCallback pluginStop = pl == null ? null : pl::isStopped;

            // Two separate clock reads feed the request: DateTime.now() gives the default string
            // form and timestamp gives the English formatted form, so the two can differ slightly.
            DateTime timestamp = DatetimeUtils.getCurrentDatetime();
            CreateSelfBackupRequest createRequest = new CreateSelfBackupRequest(
                    pbr, pluginPl, pluginStop, request.getBackupUuid(),
                    request.getFile().getAbsolutePath(),
                    DateTime.now().toString(),
                    LocaleUtils.toStringEnglish(timestamp, LocaleUtils.getTimestampFormat10()),
                    createSelfBackupMetadata(request.getMetadata()));

            RepositoryResponse repoResponse = pluginRepositoryService.get().createSelfBackup(createRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.upload.succeeded" : "services.backup.sbk.upload.failed"),
                    response);

            return response;
        } catch (Throwable t) {
            // The log prefix comes from the stored repository here, because the plugin form is
            // scoped to the try block and may be the very step that failed.
            alerter.l7error(Options.prefixedBy(request.getBackupRepository()), "services.backup.sbk.upload.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Downloads one self-backup savepoint into the request's target file. Progress handling and
     * result mapping are the same as for upload.
     */
    public RepositoryCallResponse downloadSelfBackupFile(DownloadSelfBackupRequest request) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(request.getBackupRepository(), false);

            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start", String.valueOf(pbr));

            ProgressListener pl = request.getProgressListener();
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = pl == null ? null : i -> pl.report(i / 100);
            StopCheckCallback pluginStop = pl == null ? null : pl::isStopped;

            GetSelfBackupRequest getRequest = new GetSelfBackupRequest(
                    pbr, pluginPl, pluginStop, request.getBackupUuid(),
                    request.getSavepointUuid(), request.getTargetFile());

            RepositoryResponse repoResponse = pluginRepositoryService.get().getSelfBackup(getRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

            alerter.l7(
                    response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING,
                    CustomOptions.prefixedBy(pbr),
                    (response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.download.succeeded" : "services.backup.sbk.download.failed"),
                    response);

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(request.getBackupRepository()), "services.backup.sbk.download.failed", Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    // lock a savepoint object on the plugin until the retention timestamp
    public RepositoryCallResponse setImmutableLockSavepointObject(BackupRepository br, BackupObject bo, Savepoint savepoint, long retentionTimestamp) throws BackupDiscoveryServiceException {
        // Names and UUIDs are read before the try, so every log entry can include them, the
        // failure entry in the catch among them.
        String backupObjectName = bo.getName();
        String backupObjectUuid = bo.getUuid();
        String savepointName = savepoint.getName();
        String savepointUuid = savepoint.getUuid();
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.start",
                    backupObjectName,
                    backupObjectUuid,
                    savepointName,
                    savepointUuid,
                    retentionTimestamp);

            PluginBackupRepository pbr = toPluginType(br, false);

            // send lock request to plugin
            SetObjectLockRequest request = new SetObjectLockRequest(pbr, backupObjectUuid, savepoint.getUuid(), retentionTimestamp);
            RepositoryResponse repoResponse = pluginRepositoryService.get().lockSavepointObject(request);
            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.response",
                    backupObjectName, backupObjectUuid, savepointName, savepointUuid, String.valueOf(repoResponse));

            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            // Unlike most calls here, a non-OK result is an error. It is logged with the detailed
            // message and thrown; the catch below then logs the generic lock failure and wraps it,
            // so one failure produces two error entries.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                String errorMessage = Lang.get("services.backup.bo.lock.failed1",
                        backupObjectName,
                        backupObjectUuid,
                        savepointName,
                        savepointUuid,
                        response.getResult());

                alerter.l7error(Options.prefixedBy(br), errorMessage);

                throw new BackupDiscoveryServiceException(errorMessage);
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.bo.lock.success",
                    backupObjectName, backupObjectUuid, savepointName, savepointUuid, bo);

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.bo.lock.failed", backupObjectName, backupObjectUuid, Utils.getDescription(t));

            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Serializes the metadata with the shared Gson instance and encodes the JSON as UTF-8, the
     * byte form the create request takes.
     */
    private byte[] createSelfBackupMetadata(SelfBackupMetadata selfBackupMetadata) {
        String metadata = SerializationUtils.getSharedGsonInstance().toJson(selfBackupMetadata);

        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Conversion runs inside readAndReturn on the instance returned by reattach. useDesiredValues
     * is passed through unchanged. It is true for discovery, repair, metadata revert and removal,
     * and savepoint reload; it is false for refresh, maintenance, verification, detach,
     * object-level and self-backup calls.
     */
    public PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository br1 = gr.reattach(br);

                return (T) PluginDtoHelperService.toPluginType(br1, useDesiredValues);
            }
        });
    }

    /**
     * Both the object and its repository go through reattach inside one readAndReturn, so the
     * repository is read from the reattached object rather than from the argument.
     */
    private BackupRepository getBr(final BackupObject bo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBo = gr.reattach(bo);
                return (T) gr.reattach(localBo.getRepository());
            }
        });
    }

    /**
     * In multitenancy mode on the master tenant, only repositories without a tenant get backup
     * discovery; in every other case all repositories do. For example, a tenant-owned repository
     * attached from the master tenant has its fields updated, but its backup objects are not
     * listed and ICT is not run.
     */
    private boolean allowDoDiscoverBackups(BackupRepository br) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            return (br.getTenant() == null);
        } else {
            return true;
        }
    }

    // check if exists new corrupted bo, sp and then notify corrupted alarm for newly check out corrupted bos and sps
    public void checkAndNotifyCorruptedAlarm(BackupRepository br, RepositoryCorruptedInfo initiallyCorruptedInfo, RepositoryCorruptedInfo afterCorruptedInfo) {
        // corrupted after check (total)
        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.after",
                afterCorruptedInfo.getTotalNotFoundBackupObject(),
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                afterCorruptedInfo.getTotalCorruptedSavepoint());

        // New counts are set differences of IDs, not totals: only IDs present after the check and
        // absent before it count. For example, not-found savepoints {1, 2} before and {2, 3, 4}
        // after give 2 new ones, and the alarm carries 2, while the logged totals come from the
        // after snapshot.
        Set<Long> initiallyNotFoundBo = initiallyCorruptedInfo.getNotFoundBackupObjectIdList();
        Set<Long> initiallyNotFoundSp = initiallyCorruptedInfo.getNotFoundSavepointIdList();
        Set<Long> initiallyCorruptedSp = initiallyCorruptedInfo.getCorruptedSavepointIdList();

        Set<Long> afterCheckNotFoundBo = afterCorruptedInfo.getNotFoundBackupObjectIdList();
        Set<Long> afterCheckNotFoundSp = afterCorruptedInfo.getNotFoundSavepointIdList();
        Set<Long> afterCheckCorruptedSp = afterCorruptedInfo.getCorruptedSavepointIdList();

        // check if current corrupted, used for alarm dismiss, if now corrupted, leave alarm
        boolean hasSpCorruptedOrNotFound = afterCorruptedInfo.hasCorruptedOrNotFoundSavepoint();
        boolean hasBoNotFound = afterCorruptedInfo.hasNotFoundBackupObject();

        // newly notfound bo id not in the initial
        int newBoNotFoundCount = (int) afterCheckNotFoundBo.stream().filter(e -> !initiallyNotFoundBo.contains(e)).count();
        int newSpNotFoundCount = (int) afterCheckNotFoundSp.stream().filter(e -> !initiallyNotFoundSp.contains(e)).count();
        int newSpCorruptCount = (int) afterCheckCorruptedSp.stream().filter(e -> !initiallyCorruptedSp.contains(e)).count();

        alerter.l7info(Options.prefixedBy(br), "services.backup.corrupted.check.result",
                afterCorruptedInfo.getTotalNotFoundBackupObject(),
                newBoNotFoundCount,
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                newSpNotFoundCount,
                afterCorruptedInfo.getTotalCorruptedSavepoint(),
                newSpCorruptCount
        );

        // corresponding alarm if new corrupted
        if (newBoNotFoundCount > 0) {
            // Not-found backup objects raise EventError186. Not-found and corrupted savepoints
            // both raise EventError103, told apart by its last argument: false for not found, true
            // for corrupted.
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError186(newBoNotFoundCount, br));
        }

        if (newSpNotFoundCount > 0) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError103(newSpNotFoundCount, br, false));
        }

        if (newSpCorruptCount > 0) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError103(newSpCorruptCount, br, true));
        }

        // Dismissal follows the current state, not the new counts. EventError103 alarms are
        // dismissed only when no savepoint is corrupted or missing, and EventError186 alarms only
        // when no backup object is missing. With no new problems but old ones still present,
        // existing alarms stay raised.
        if (!hasSpCorruptedOrNotFound) {
            alerter.dismissAlarmsWithName(EventError103.class);
        }

        if (!hasBoNotFound) {
            alerter.dismissAlarmsWithName(EventError186.class);
        }
    }
}
