/*
 * Opens and closes the virtual mount session that exposes a savepoint's disks on the machine
 * already reached by an agent session. Opening loads the backup object and savepoint, locks them,
 * and creates the plugin session aimed at the agent's host and opens it, optionally setting up a
 * database searcher. Closing undoes this in reverse. Context state and the operation map change
 * only under the context's LOCK, while slow work runs outside it. The two contexts are linked only
 * once opening succeeds, which is what closeVirtualMountSession relies on to find the mount.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.CommonSessionServiceUtils;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The virtual mount session behind an agent session: the disks of the savepoint mounted into the
 * agent's machine, with the savepoint locked and a transporter load taken while it is open.
 */
@Service
public class VirtualMountSessionService extends CommonSessionService {

    /**
     * The lock owner passed with every lock this service takes.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");

    @Autowired
    private SessionLoggingUtils sessionLoggingUtils;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private VirtualMountDatabaseSearcher virtualMountDatabaseSearcher;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Mounts the disks into the machine of the agent session. With application scan on, the
     * databases of the session's application are searched for on the mounted volumes.
     */
    public void openVirtualMountSession(VirtualMountSessionContext context, AgentSessionContext agentContext,
                                        ItemRecoveryOperation operation, ItemProgressListener progressListener)
            throws RtsItemRecoveryServiceException {
        try {
            // The operation is marked started and the state set to OPENING before any lookup, so a
            // state read sees the open in progress.
            synchronized (context.getLOCK()) {
                operation.setStarted();
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING).setAgentSessionContext(agentContext);
            }
            BackupObject backupObject = gr.get(BackupObject.class, context.getTargetId());
            Savepoint savepoint = gr.get(Savepoint.class, context.getSpId());
            // When both are missing, the message names the backup object.
            if (backupObject == null || savepoint == null) {
                throw new RtsItemRecoveryServiceException(Lang.get(backupObject == null ? "services.rts.error.no.target.object" : "services.rts.error.no.target.sp"));
            }
            BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
            // Locks are taken before the plugin session exists; every later failure reaches the
            // outer catch, which releases them.
            lockResources(context, backupRepository.getTransporterHost().getId(), null, backupObject, savepoint, DEFAULT_LOCK_OWNER);
            VirtualMountSession session = getPluginRepositoryService().createVirtualMountSession(new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(backupRepository, false), backupObject.getUuid(), savepoint.getUuid(), null));
            // The mount targets the host the agent session installed into, so the agent session
            // must be open first.
            session.setDestination(RtsUtils.createTransporterHostInfo(agentContext.getHostInfo()));
            // Application scan needs both the request flag and a real application type; a null
            // flag or the type NONE turns it off.
            boolean appScan = Boolean.TRUE.equals(context.getAppScan()) && agentContext.getApplicationType() != null
                    && agentContext.getApplicationType() != FlrConstants.APP_TYPE.NONE;
            VirtualMountOpenRequest request = new VirtualMountOpenRequest(appScan,
                    appScan ? CommonSessionServiceUtils.convertApplicationType(agentContext.getApplicationType()) : null,
                    progressListener, UUID.randomUUID().toString());
            // The operation is stored with its request before opening, so it is already in the
            // session's operation map while the mount runs.
            synchronized (context.getLOCK()) {
                operation.setRequest(request);
                context.getOperations().put(operation.getId(), operation);
            }
            VirtualMountOpenResult result;
            try {
                result = session.open(request);
                // A null result counts as a failure, so the plugin session is closed in that case
                // too.
                if (result == null) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"));
                }
            } catch (Throwable t) {
                // The plugin session is closed on any open failure. An error while closing is only
                // logged, so the original failure is the one rethrown.
                try {
                    session.close();
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
                throw t;
            }
            // The searcher is set up before the session becomes ACTIVE.
            if (appScan) {
                useDatabaseSearcher(context, agentContext, result);
            }
            // Session, name resolver and ACTIVE state are set together under the lock, so readers
            // never see ACTIVE without a mounted session.
            synchronized (context.getLOCK()) {
                context.setVirtualMountSession(session).setResolver(sessionLoggingUtils.logVirtualMountResult(result))
                        .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                // Found counts the databases the mount reported, and is 0 when it reported none.
                operation.setResult(result).setSucceeded().setFound(result.getDatabases() == null ? 0 : result.getDatabases().length);
            }
            // Linked only after success: a failed open leaves the agent context without this
            // mount, so closeVirtualMountSession then has nothing to do.
            agentContext.setVirtualMountSessionContext(context);
            alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionOpenedEvent(context.getUserSessionId(), context.getUuid()));
        } catch (Throwable t) {
            // Any failure, including one from the lookups before locking, marks the session CLOSED
            // and the operation failed, then releases the locks.
            alerter.error(t);
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            unlockResources(context);
            // Own exceptions keep their message; others are wrapped.
            throw t instanceof RtsItemRecoveryServiceException ? (RtsItemRecoveryServiceException) t : new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Searches the mounted volumes for the databases of the application, and maps the volumes back
     * to the session paths of their partitions.
     */
    private void useDatabaseSearcher(VirtualMountSessionContext context, AgentSessionContext agentContext, VirtualMountOpenResult result) {
        Map<String, String> mountMapping = new HashMap<>();
        List<String> paths = new ArrayList<>();
        if (result.getDisks() != null) {
            for (VirtualMountDisk disk : result.getDisks()) {
                // Disks without partitions and partitions without a mount path are skipped, so
                // only mounted volumes are searched.
                for (VirtualMountPartition partition : disk.getPartitions() == null ? new VirtualMountPartition[0] : disk.getPartitions()) {
                    if (partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                        // Example: partition p1 of disk d1 with mount path M maps M to /d1/p1, the
                        // session path under which its items are shown.
                        mountMapping.put(partition.getMountPath(), "/" + disk.getUuid() + "/" + partition.getUuid());
                        paths.add(partition.getMountPath());
                    }
                }
            }
        }
        // The searcher receives the mount paths to search, the mapping back to session paths, and
        // the file extensions of the application's databases.
        virtualMountDatabaseSearcher.setMountMapping(mountMapping);
        virtualMountDatabaseSearcher.setPaths(paths);
        // Looks up the recovery integration registered for the agent session's application type,
        // which appScan guarantees is not NONE.
        virtualMountDatabaseSearcher.setExtensions(integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                .get(agentContext.getApplicationType()).getSupportedAppDbExtensions());
        context.setVirtualMountContextSearcher(virtualMountDatabaseSearcher);
    }

    /**
     * Unmounts the disks of the agent session's virtual mount session and releases what it held.
     * Failures are only logged.
     */
    public void closeVirtualMountSession(AgentSessionContext agentContext) {
        VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
        // Without a linked mount context there is nothing to close.
        if (context == null) {
            return;
        }
        VirtualMountSession session;
        // The session reference is taken and cleared under the lock, and the operations and list
        // cache are emptied, so only this caller closes it; the close itself runs outside the
        // lock.
        synchronized (context.getLOCK()) {
            session = context.getVirtualMountSession();
            context.setVirtualMountSession(null).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            context.getOperations().clear();
            context.getListResultCache().clear();
        }
        // A plugin session that fails to close is only logged; the locks and stored data are still
        // released.
        if (session != null) {
            try {
                session.close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        unlockResources(context);
        // Frees the temporary data kept under this session's uuid for the item recovery service.
        ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", context.getUuid());
        alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
    }
}
