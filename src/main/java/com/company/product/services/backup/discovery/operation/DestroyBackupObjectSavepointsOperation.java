/*
 * Destroys a chosen set of a backup object's savepoints through a plugin repository service and
 * returns the UUIDs that count as removed. run reattaches the object and each savepoint, and
 * builds destroy info for the savepoints that could still be reattached. It marks them REMOVED
 * before calling the plugin. It then reads the object back from the plugin and drops from the
 * result any savepoint the plugin still lists. Savepoints that could not be reattached are counted
 * as removed without being sent to the plugin. setPluginRepositoryService must be called before
 * run, because that field is not injected.
 */
package com.company.product.services.backup.discovery.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DestroyBackupObjectSavepointsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * This field is not autowired. It is set through setPluginRepositoryService and read with
     * get() on each plugin call.
     */
    private TenantLocal<RepositoryService> pluginRepositoryService;

    /**
     * Returns the UUIDs the plugin no longer lists, plus the UUIDs of savepoints that could not be
     * reattached. For example, if A and B are passed, B is no longer found and the plugin still
     * lists A, the result is {B}.
     */
    public Collection<String> run(BackupObject bo, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction,
                                  ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start");

            // The reattached instance replaces the parameter, so later reads of the repository,
            // UUID and source type use it.
            bo = gr.reattach(bo);
            final BackupRepository br = bo.getRepository();
            PluginBackupRepository pbr = toPluginType(br, false);

            // The LinkedHashMap keeps the input order for the request and the success message.
            // Because it is keyed by UUID, a duplicate savepoint gives one destroy entry, while
            // the list keeps both.
            Map<String, SavepointDestroyInfo> savepointsToRemove = new LinkedHashMap<>(savepoints.size());
            List<Savepoint> savepointsToRemoveList = new ArrayList<>(savepoints.size());
            Set<String> notExistingSavepoints = new HashSet<>();

            StringBuilder removalLog = new StringBuilder();
            createDestroyInfo(bo, savepoints, savepointsToRemove, savepointsToRemoveList, notExistingSavepoints, removalLog);

            final String log = removalLog.toString();
            // The planned-list message is skipped when no savepoint was appended to the log.
            if (!log.isEmpty()) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.planned.list", log);
            }

            // The removal state is set before the destroy call, so it is already REMOVED if the
            // plugin call later fails.
            updateSavepointRemovalState(savepointsToRemoveList, Savepoint.REMOVAL_STATE.REMOVED);

            runSavepointDestroy(bo, pl, pbr, savepointsToRemove.values(), removeAction);
            filterNonDestroyedSavepoints(bo, pbr, savepointsToRemove);

            // By this point the map holds only the savepoints the plugin no longer reports.
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.succeeded", bo.getName(), savepointsToRemove, notExistingSavepoints);

            Set<String> actuallyRemovedSavepointUuids = new HashSet<>(savepointsToRemove.keySet());
            actuallyRemovedSavepointUuids.addAll(notExistingSavepoints);
            return actuallyRemovedSavepointUuids;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * An empty list skips the service call.
     */
    private void updateSavepointRemovalState(List<Savepoint> savepoints, Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        if (!savepoints.isEmpty()) {
            backupObjectService.setRemovalState(savepoints, state);
        }
    }

    /**
     * Fills the output collections and the log buffer that run supplies. Savepoints that cannot be
     * reattached go into skippedSavepoints by UUID. A null entry only produces a log message.
     */
    private void createDestroyInfo(BackupObject bo, List<Savepoint> savepoints,
                                   Map<String, SavepointDestroyInfo> savepointsToRemove,
                                   List<Savepoint> savepointsToRemoveList,
                                   Set<String> skippedSavepoints,
                                   StringBuilder removalLog) {

        for (Savepoint sp : savepoints) {
            Savepoint spRemoval = gr.reattach(sp);
            // A null result from reattach means the savepoint is no longer found, so it is logged
            // and skipped rather than sent to the plugin.
            if (spRemoval == null) {
                if (sp != null) {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.skip",
                            sp.getName(),
                            sp.getUuid(),
                            sp.getCreated(),
                            sp.getCheckState(),
                            sp.getId()
                    );
                    // run adds these UUIDs to its result, so skipped savepoints are reported as
                    // removed.
                    skippedSavepoints.add(sp.getUuid());
                } else {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.skip1");
                }
                continue;
            }
            // The check state is converted to the plugin's savepoint state for the destroy info.
            final RepositoryConstants.SAVEPOINT_STATE checkState = toPluginType(spRemoval.getCheckState());

            savepointsToRemove.put(spRemoval.getUuid(), new SavepointDestroyInfo(
                    spRemoval.getUuid(), checkState
            ));

            savepointsToRemoveList.add(spRemoval);

            // Each reattached savepoint adds one entry to the buffer that run logs as a single
            // planned-list message.
            removalLog.append(Lang.get("services.backup.bos.removal.planned",
                    spRemoval.getName(),
                    spRemoval.getUuid(),
                    spRemoval.getCreated(),
                    spRemoval.getCheckState(),
                    spRemoval.getId()));
        }
    }

    private void runSavepointDestroy(BackupObject bo, ProgressListener pl, PluginBackupRepository pbr,
                                     Collection<SavepointDestroyInfo> removedSavepoints, BackupObject.REMOVE_ACTION removeAction) throws BackupDiscoveryServiceException {
        // Adapts the listener so that plugin progress is divided by 100 before being reported.
        com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
        // Stop requests on the listener are forwarded to the plugin.
        StopCheckCallback pluginStop = pl::isStopped;

        // The destroy infos are copied into a new list for the request.
        DestroyBackupSavepointsRequest destroyRequest = new DestroyBackupSavepointsRequest(pbr, pluginPl, pluginStop, bo.getUuid(), new ArrayList<>(removedSavepoints));
        RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackupSavepoints(
                destroyRequest,
                BackupDiscoveryUtils.toPluginType(bo.getSourceType())
        );

        alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start2", String.valueOf(repoResponse));

        // Any result other than OK throws with that result as the message, so no lifecycle
        // messages are written and filterNonDestroyedSavepoints is not reached.
        RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
        if (response.getResult() != REPOSITORY_RESULT.OK) {
            throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
        }
        if (response.getResult() == REPOSITORY_RESULT.OK) {
            // Writes one lifecycle message per destroyed savepoint, carrying the savepoint UUID,
            // the object UUID and the remove action.
            removedSavepoints.forEach(savepointDestroyInfo ->
                    alerterBackupLifecycle.l7info(Options.prefixedBy(bo), "services.bo.sp.lifecycle.removed", savepointDestroyInfo.getUuid(), bo.getUuid(), removeAction)
            );
        }
    }

    /**
     * Reads the backup object back from the plugin and removes from removedMap every savepoint
     * UUID it still lists, so only destroyed ones remain. For example, if {A, B, C} were sent and
     * the plugin still lists C, the map becomes {A, B}.
     */
    private void filterNonDestroyedSavepoints(BackupObject bo, PluginBackupRepository pbr, Map<String, SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {
        GetBackupObjectResponse backupObjectResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);
        alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start3", String.valueOf(backupObjectResponse));
        if (backupObjectResponse.isSuccess() && backupObjectResponse.getBackupObject() != null) {
            for (AbstractPluginSavepoint sp : backupObjectResponse.getBackupObject().getSavepoints()) {
                removedMap.remove(sp.getUuid());
            }
        } else {
            //technical checks fail
            //do not report savepoints as removed
            removedMap.clear();
        }
        // Errors are logged after the map has been updated. A failed call is passed through
        // handlePluginCallResult to get the result value for the message.
        if (!backupObjectResponse.isSuccess()) {
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(backupObjectResponse);
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed2", String.valueOf(response.getResult()));
        } else if (backupObjectResponse.getBackupObject() == null) {
            // The call succeeded but returned no object. The map was already cleared above.
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed3");
        }
    }

    /**
     * Runs the conversion inside gr.readAndReturn, reattaching the repository within the closure
     * first. Checked exceptions propagate, and run wraps them.
     */
    public PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues)
            throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository repository = gr.reattach(br);
                // This is an unchecked cast to whatever type the caller expects.
                return (T) PluginDtoHelperService.toPluginType(repository, useDesiredValues);
            }
        });
    }

    /**
     * Maps VERIFIED and CORRUPTED to their plugin counterparts and any other check state to
     * NEUTRAL. A null state throws NullPointerException at the switch.
     */
    private RepositoryConstants.SAVEPOINT_STATE toPluginType(final Savepoint.CHECK_STATE originalCheckState) {
        RepositoryConstants.SAVEPOINT_STATE checkState;
        switch (originalCheckState) {
            case VERIFIED:
                checkState = RepositoryConstants.SAVEPOINT_STATE.VERIFIED;
                break;
            case CORRUPTED:
                checkState = RepositoryConstants.SAVEPOINT_STATE.CORRUPTED;
                break;
            default:
                checkState = RepositoryConstants.SAVEPOINT_STATE.NEUTRAL;
        }
        return checkState;
    }

    /**
     * Returns this so the call can be chained.
     */
    public DestroyBackupObjectSavepointsOperation setPluginRepositoryService(TenantLocal<RepositoryService> pluginRepositoryService) {
        this.pluginRepositoryService = pluginRepositoryService;
        return this;
    }
}
