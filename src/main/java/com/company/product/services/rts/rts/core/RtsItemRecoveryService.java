/*
 * Runs item recovery through sessions kept in the ephemeral store under SOURCE: disk mount
 * sessions that prepare and mount savepoint disks, agent sessions that put an agent on a target
 * machine, and virtual mount sessions that mount a savepoint into an agent's machine. Each create
 * method builds a context, registers a first ItemRecoveryOperation, stores the context with an
 * expiry callback that closes it, and then opens it inline or on the task executor. Callers poll
 * getStateAndProlong to keep a context alive, and read progress and results through the operation
 * ids it returns. Context state and operations are changed only while holding the context's LOCK,
 * which both background tasks and callers use.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.mssql.core.operations.SqlRecoveryOperation;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.AgentSessionOpenedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountSessionOpenedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountListOperation;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Item recovery through sessions that mount the disks of a savepoint into a machine: disk mount
 * sessions, agent sessions on the machine and the virtual mount sessions behind them. Their contexts
 * live in the ephemeral store under "ITEM_RECOVERY_SERVICE"; a context whose owner stops polling
 * its state expires and its session is closed.
 */
@Service
public class RtsItemRecoveryService {

    /**
     * Namespace in the ephemeral store for every context this service stores and looks up;
     * contexts under another source are reachable only through the two-argument getSessionContext.
     */
    protected static final String SOURCE = "ITEM_RECOVERY_SERVICE";

    /**
     * Minutes a session context lives without being polled.
     */
    private static final int SESSION_TIMEOUT = 1;

    /**
     * The qualifier selects the FLR alerter bean, which is used for localized log lines, error
     * logging and platform events.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private SqlRecoveryOperation sqlRecoveryOperation;

    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    @Autowired
    private VirtualMountListOperation virtualMountListOperation;

    public ItemDtoFactory getItemDtoFactory() {
        return itemDtoFactory;
    }

    /**
     * The result type is inferred at the call site and not checked here, so asking for the wrong
     * context class fails with a ClassCastException in the caller; an unknown uuid gives null.
     */
    public <T> T getSessionContext(String sessionUuid) {
        return getSessionContext(SOURCE, sessionUuid);
    }

    public <T> T getSessionContext(String source, String sessionUuid) {
        return ephemeralDataService.get(source, sessionUuid);
    }

    /**
     * Turns a missing context into a localized exception, so every operation accessor below can
     * use the context without a null check.
     */
    private AbstractSessionContext<?, ?> getExistingContext(String sessionUuid) throws RtsItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = getSessionContext(sessionUuid);
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", sessionUuid));
        }
        return context;
    }

    /**
     * The names the session gave the disks and partitions; an agent session answers with those of
     * its virtual mount session. Null when the session is unknown or has none.
     */
    public FilesystemObjectNameResolver getNameResolver(String sessionUuid) {
        // Unknown sessions give null instead of an exception, unlike the operation accessors.
        AbstractSessionContext<?, ?> context = getSessionContext(sessionUuid);
        if (context == null) {
            return null;
        }
        // The fallback applies only when the context has no resolver of its own, is an agent
        // session and has a virtual mount session attached; in every other case the context's own
        // resolver, possibly null, is returned.
        if (context.getResolver() == null && context instanceof AgentSessionContext
                && ((AgentSessionContext) context).getVirtualMountSessionContext() != null) {
            return ((AgentSessionContext) context).getVirtualMountSessionContext().getResolver();
        }
        return context.getResolver();
    }

    /**
     * Returns true only when an operation with that id was present and removed; the lock is the
     * same one background tasks hold while they update operations.
     */
    public boolean removeOperation(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = getExistingContext(sessionUuid);
        synchronized (context.getLOCK()) {
            return context.getOperations().remove(operationId) != null;
        }
    }

    /**
     * Null when the session holds no such operation.
     */
    public OperationStatus getOperationState(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // The status is built while holding the lock, so progress, state and result are read
        // together and not halfway through an update by a running task.
        AbstractSessionContext<?, ?> context = getExistingContext(sessionUuid);
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            return operation == null ? null : new OperationStatus(operation);
        }
    }

    /**
     * Unlike getOperationState, an unknown operation id throws; a known operation returns whatever
     * result it holds, which may be null.
     */
    public Result getOperationResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = getExistingContext(sessionUuid);
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
            }
            return operation.getResult();
        }
    }

    /**
     * The listing an operation made; null when it made none.
     */
    public FlrSessionListResult getVirtualMountListResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // A null result passes through as null, while a result of any other type than a listing
        // throws.
        Result result = getOperationResult(sessionUuid, operationId);
        if (result != null && !(result instanceof FlrSessionListResult)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.operation.not.list"));
        }
        return (FlrSessionListResult) result;
    }

    public FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter,
                                                         boolean rootFolderRequest, FilesystemObjectNameResolver resolver, String dbName) {
        FlrListDto<RecoverableItemDto> dto = itemDtoFactory.createList(result, start, limit, listFilter, resolver, dbName);
        // A root folder listing whose DTO carries no path is given "/" so callers always see a
        // path for the root; a non-root request keeps a null path.
        return rootFolderRequest && dto.getPath() == null ? dto.setPath("/") : dto;
    }

    /**
     * The name of the database the path lies in, or null when the path is in none.
     */
    public String getDbName(String sessionUuid, String path) {
        // A virtual mount session is looked up through the agent session it belongs to; any other
        // context type, or an unknown uuid, leaves agentContext null so the loop never runs and
        // null is returned.
        AbstractSessionContext<?, ?> context = getSessionContext(sessionUuid);
        AgentSessionContext agentContext = context instanceof VirtualMountSessionContext
                ? ((VirtualMountSessionContext) context).getAgentSessionContext()
                : context instanceof AgentSessionContext ? (AgentSessionContext) context : null;
        // Walks from the path towards the root and returns the first database found: for
        // "/data/db1/file" the lookups are "/data/db1/file", "/data/db1" and then "/data", after
        // which parentOf gives null and the loop stops. A null or empty path is never looked up.
        for (String prefix = path; agentContext != null && prefix != null && !prefix.isEmpty(); prefix = parentOf(prefix)) {
            DatabaseInfo info = agentContext.getDatabaseInfo(prefix);
            if (info != null) {
                return info.getName();
            }
        }
        return null;
    }

    /**
     * Cuts the last segment: "/a/b" gives "/a", while "/a" and "abc" both give null, so "/" is
     * only looked up when it is the path passed in.
     */
    private static String parentOf(String path) {
        int index = path.lastIndexOf('/');
        return index <= 0 ? null : path.substring(0, index);
    }

    /**
     * Searches a virtual mount session in the background, with the searcher its last listing set,
     * or else through the mount itself. Returns the id of the search operation.
     */
    public String search(String sessionUuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        // Every failure, including a ClassCastException when the uuid names a session that is not
        // a virtual mount session, is rethrown wrapped in RtsItemRecoveryServiceException.
        try {
            VirtualMountSessionContext context = (VirtualMountSessionContext) getExistingContext(sessionUuid);
            // The search token is the value of the first criterion under "DEFAULT_TYPE"; without
            // such criteria the request is sent with a null token.
            List<DataFilterCriterion> criteria = filter.getCriteria().get("DEFAULT_TYPE");
            String token = criteria == null || criteria.isEmpty() ? null : criteria.get(0).getValue();
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // The callback writes progress and the running found count straight onto the operation
            // as the search reports them, without taking the context lock.
            VirtualMountSearchRequest request = new VirtualMountSearchRequest(path, filter.getCount(),
                    (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound), token);
            // The operation is stored before the task is queued, so a caller polling the returned
            // id right away always finds it.
            synchronized (context.getLOCK()) {
                alerter.l7info("services.rts.before.search", context.getUuid(), path, filter.toString());
                operation.setRequest(request);
                context.getOperations().put(operation.getId(), operation);
            }
            // The task runs later on the executor; this method returns the operation id at once
            // and never waits for search results.
            taskExecutorService.queue(Lang.get("services.rts.search.task"), BasicAccountInfo.create(), factory -> {
                try {
                    synchronized (context.getLOCK()) {
                        operation.setStarted();
                    }
                    NamedRestorableItem[] items;
                    boolean hasMore = false;
                    // A searcher set on the context takes priority and never reports more results
                    // itself; only the mount search can set hasMore, and a null result or null
                    // file array from it becomes an empty list.
                    if (context.getVirtualMountContextSearcher() != null) {
                        items = context.getVirtualMountContextSearcher().executeSearch(context, request);
                    } else {
                        VirtualMountSearchResult result = context.getVirtualMountSession().search(request);
                        items = result == null || result.getFiles() == null ? FlrConstants.EMPTY_LIST : result.getFiles();
                        hasMore = result != null && result.isHasMore();
                    }
                    // found counts every match before truncation: with a limit of 100 and 250
                    // items, 100 are kept, hasMore becomes true and found stays 250.
                    int found = items.length;
                    // A limit of zero or less means no cap, so all items are kept.
                    if (request.getLimit() > 0 && items.length > request.getLimit()) {
                        items = Arrays.copyOfRange(items, 0, request.getLimit());
                        hasMore = true;
                    }
                    FlrSessionListResult listResult = new FlrSessionListResult(items, path, hasMore, true, true, false,
                            null, null, found);
                    synchronized (context.getLOCK()) {
                        operation.setResult(listResult).setSucceeded().setFound(found);
                    }
                    alerter.l7info("services.rts.search.done", context.getUuid(), found);
                } catch (Throwable t) {
                    alerter.error(t);
                    synchronized (context.getLOCK()) {
                        operation.setFailed().setReason(Utils.getDescription(t));
                    }
                }
            });
            return operation.getId();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * The Exchange databases or the SQL Server databases of the instance, by the application of the
     * agent session.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> listDatabases(AgentSessionContext context, String instance, Class<T> type) throws RtsItemRecoveryServiceException {
        // The cast is unchecked: the caller's type must match what the Exchange or SQL Server
        // service returns. Any other application type, including null, throws
        // FeatureNotSupportedException instead of the checked service exception.
        FlrConstants.APP_TYPE applicationType = context.getApplicationType();
        if (applicationType == FlrConstants.APP_TYPE.EXCHANGE) {
            return (List<T>) applicationContext.getBean(ExchangeService.class).getDatabases(context);
        } else if (applicationType == FlrConstants.APP_TYPE.MS_SQL) {
            return (List<T>) applicationContext.getBean(SqlRecoveryService.class).listDatabases(context, instance);
        }
        throw new FeatureNotSupportedException("Not supported application type " + applicationType);
    }

    public String recover(SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
        return sqlRecoveryOperation.run(request);
    }

    public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        agentSessionCloseOperation.run(request);
    }

    /**
     * Prepares the disks of the savepoint for mounting; the returned operation holds them once it
     * has succeeded. Without async the disks are prepared before this returns.
     */
    public OpenResponse createDiskMountSession(VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        // The backup object and savepoint are resolved before anything is stored, so a missing one
        // throws and leaves no session behind; a missing backup object is reported first when both
        // are missing.
        String sessionUuid = UUID.randomUUID().toString();
        DiskMountSessionContext context = new DiskMountSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setHvType(request.getHvType())
                .setTargetType(request.getType())
                .setTargetId(request.getId())
                .setAppScan(request.getAppScan())
                .setApplicationType(request.getAppType())
                .setOriginalDriveUuids(request.getOriginalDriveUuids());
        BackupObject backupObject = genericResolver.get(BackupObject.class, request.getId());
        com.company.product.services.savepoint.model.Savepoint savepoint =
                genericResolver.get(com.company.product.services.savepoint.model.Savepoint.class, request.getSpId());
        if (backupObject == null || savepoint == null) {
            throw new RtsItemRecoveryServiceException(Lang.get(backupObject == null ? "services.rts.error.no.target.object" : "services.rts.error.no.target.sp"));
        }
        context.setSavepointInfo(request.getSpId(), savepoint.getUuid());
        // No lock is needed yet, as no other thread can see the context before it is stored.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        alerter.l7info("services.rts.creating.disk.mount.session", sessionUuid, request.toString());
        // The context expires SESSION_TIMEOUT minutes after it was last prolonged, unless a disk
        // mount is in progress; on removal the expiry callback marks it closed and releases its
        // disks.
        ephemeralDataService.store(SOURCE, sessionUuid, context, SESSION_TIMEOUT, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                return context.isRecoveryInProgress();
            }

            @Override
            public void onAfterRemove(Object object) {
                closeDiskMountContext(context);
            }
        });
        DiskMountSessionService sessionService = applicationContext.getBean(DiskMountSessionService.class);
        // In async mode failures of disk preparation are only logged, and the operation reflects
        // whatever prepareDisks recorded; in sync mode they propagate to the caller while the
        // context is already stored.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.open.task"), BasicAccountInfo.create(), factory -> {
                try {
                    sessionService.prepareDisks(context, operation, (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            sessionService.prepareDisks(context, operation, (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound));
        }
        // The opened event is sent before async preparation has finished, so it marks the
        // session's creation, not ready disks.
        alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountSessionOpenedEvent(request.getUserSessionId(), sessionUuid));
        return new OpenResponse(sessionUuid, operation.getId());
    }

    public void closeDiskMountSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        // The context is taken out of the store by reclaim; an unknown or already closed session
        // is only logged, so closing twice is not an error.
        DiskMountSessionContext context = ephemeralDataService.reclaim(SOURCE, request.getSessionUuid());
        if (context == null) {
            alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
            return;
        }
        // The async path goes through closeDiskMountContext, which marks the context CLOSED and
        // only logs failures; the sync path calls closeSession directly, so its failures reach the
        // caller and the state is not set to CLOSED here.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.close.task"), BasicAccountInfo.create(), factory -> closeDiskMountContext(context));
        } else {
            applicationContext.getBean(DiskMountSessionService.class).closeSession(context);
        }
    }

    /**
     * The state is set to CLOSED under the lock before the disks are released so pollers stop
     * treating the session as usable; close failures are logged and never thrown, as this also
     * runs from the expiry callback.
     */
    private void closeDiskMountContext(DiskMountSessionContext context) {
        synchronized (context.getLOCK()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
        try {
            applicationContext.getBean(DiskMountSessionService.class).closeSession(context);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Mounts the selected disks of the disk mount session into the machine of the agent session, as
     * an operation of the disk mount session whose result is the mount's outcome.
     */
    public void mountDisks(MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        // Both uuids must name stored contexts of the right kinds, or a lookup exception or
        // ClassCastException is thrown before any operation is registered. The mount runs in the
        // caller's thread.
        DiskMountSessionContext context = (DiskMountSessionContext) getExistingContext(request.getDiskMountSession());
        AgentSessionContext agentContext = (AgentSessionContext) getExistingContext(request.getAgentSession());
        ItemRecoveryOperation operation = new ItemRecoveryOperation(true);
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
            // While this flag is set, the disk mount context's shouldProlong keeps it from
            // expiring during a mount that may outlast SESSION_TIMEOUT; the finally block clears
            // it even when the mount throws.
            context.setRecoveryInProgress(true);
        }
        // Resolved once so the started and completed events carry the same name.
        String backupObjectName = getBackupObjectName(context);
        try {
            alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountStartedEvent(agentContext.getUuid(), context.getUuid(), operation.getId(),
                    new SessionRequestDto().setHvType(context.getHvType()).setTargetType(context.getTargetType())
                            .setTargetId(context.getTargetId()).setSavePointId(context.getSpId()),
                    new AgentSessionRequestDto().setVid(agentContext.getVid()).setIpAddress(agentContext.getIpAddress())
                            .setPort(agentContext.getPort()).setCredentialDto(agentContext.getCredential())
                            .setTransporterVid(agentContext.getTransporterVid()),
                    new DiskMountRequestDto().setSelectedDisks(request.getSelectedDisks()).setMalwareDetectionDto(request.getMalwareDetectionDto()),
                    backupObjectName));
            // The mount response is stored as the operation result either way; on success found is
            // the number of mounted volumes, on error the response's reason becomes the failure
            // reason.
            DiskMountResponse response = applicationContext.getBean(DiskMountSessionService.class).mountDisks(context, agentContext,
                    (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound), request);
            synchronized (context.getLOCK()) {
                operation.setResult(response);
                if (response.isError()) {
                    operation.setFailed().setReason(response.getReason());
                } else {
                    operation.setSucceeded().setFound(response.getVolumes().size());
                }
            }
            alerter.event(response.isError() ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new DiskMountCompletedEvent(operation.getId(),
                            response.isError() ? FlrConstants.OPERATION_STATUS.FAILED : FlrConstants.OPERATION_STATUS.COMPLETED,
                            response.getReason(), backupObjectName));
        } finally {
            synchronized (context.getLOCK()) {
                context.setRecoveryInProgress(false);
            }
        }
    }

    /**
     * The session's state; reading it keeps the session alive.
     */
    public ProlongResponse getStateAndProlong(String sessionUuid) {
        // Reading the state also restarts the context's expiry timer, which is how callers keep a
        // session alive; an unknown or expired uuid gives a response that marks the session as
        // gone.
        AbstractSessionContext<?, ?> context = ephemeralDataService.getAndProlong(SOURCE, sessionUuid);
        if (context == null) {
            return new ProlongResponse(false);
        }
        synchronized (context.getLOCK()) {
            // The application sessions are flattened to path and type; two sessions with the same
            // path keep only the one seen last.
            Map<String, FlrConstants.APP_TYPE> olrSessions = new HashMap<>();
            for (OlrSessionInfo info : context.getOlrSessions().values()) {
                olrSessions.put(info.getPath(), info.getType());
            }
            return new ProlongResponse(true, context.getState(), context.getLastDownloadOperationId(),
                    context.isProlongableOperationInProgress(), olrSessions);
        }
    }

    /**
     * The disks an operation prepared, or the volumes it mounted.
     */
    public PrepareDisksResponse getDiskMountResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // An unknown operation id throws. A preparation result is copied disk by disk with its
        // partitions, a mount result gives error, reason and volumes, and any other result,
        // including null from a running operation, gives an empty response.
        Result result = getOperationResult(sessionUuid, operationId);
        PrepareDisksResponse response = new PrepareDisksResponse();
        if (result instanceof VirtualMountOpenResult && ((VirtualMountOpenResult) result).getDisks() != null) {
            for (VirtualMountDisk disk : ((VirtualMountOpenResult) result).getDisks()) {
                PrepareDisksResponse.Disk diskDto = new PrepareDisksResponse.Disk().setUuid(disk.getUuid()).setName(disk.getName())
                        .setType(disk.getType() == null ? null : disk.getType().name()).setSize(disk.getSize());
                if (disk.getPartitions() != null) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        diskDto.getPartitions().add(new PrepareDisksResponse.Partition().setUuid(partition.getUuid())
                                .setName(partition.getName()).setType(partition.getType()).setSize(partition.getSize()));
                    }
                }
                response.getDisks().add(diskDto);
            }
        } else if (result instanceof DiskMountResponse) {
            DiskMountResponse mountResponse = (DiskMountResponse) result;
            response.setError(mountResponse.isError()).setReason(mountResponse.getReason()).setVolumes(mountResponse.getVolumes());
        }
        return response;
    }

    /**
     * Connects an agent to the machine of the request; the returned operation has succeeded once
     * the agent runs there. Without async the agent is installed before this returns.
     */
    public OpenResponse createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryServiceException {
        // The connection type is VM when the request has a null or empty IP address and IP
        // otherwise; a null sourceWindows flag counts as false.
        String sessionUuid = UUID.randomUUID().toString();
        AgentSessionContext context = new AgentSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING)
                .setVid(request.getVid())
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setCredential(request.getCredential())
                .setSourceWindows(Boolean.TRUE.equals(request.getSourceWindows()))
                .setTransporterVid(request.getTransporterVid())
                .setTransporterHost(request.getTransporterHost())
                .setCreateSnapshot(request.getCreateSnapshot())
                .setApplicationType(request.getAppType())
                .setConnectionType(request.getIpAddress() == null || request.getIpAddress().isEmpty()
                        ? AgentSessionContext.CONNECTION_TYPE.VM : AgentSessionContext.CONNECTION_TYPE.IP)
                .setRunCleanupOnFailures(request.isRunCleanupOnFailures())
                .setCheckPrerequisites(request.isCheckPrerequisites())
                .setTryInstallAgentLinux(request.isTryInstallAgentLinux())
                .setCheckService(request.isCheckService());
        // The operation carries a RecoveryRequest so that a stop set on it can be read by
        // openAgentSession while the agent is being installed.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(new RecoveryRequest(), false);
        context.getOperations().put(operation.getId(), operation);
        alerter.l7info("services.rts.creating.agent.session", sessionUuid, request.toString());
        // The agent context stays alive past its timeout only while a recovery runs on it; on
        // removal it is force-closed with this exact context, and close failures are only logged.
        ephemeralDataService.store(SOURCE, sessionUuid, context, SESSION_TIMEOUT, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                return context.isRecoveryInProgress();
            }

            @Override
            public void onAfterRemove(Object object) {
                CloseContextRequest<AgentSessionContext> closeRequest = new CloseContextRequest<AgentSessionContext>().setExplicitContext(context);
                closeRequest.setForce(true);
                try {
                    agentSessionCloseOperation.run(closeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.open.task"), BasicAccountInfo.create(), factory -> openAgentSession(context, operation));
        } else {
            openAgentSession(context, operation);
        }
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Never throws: on success the session becomes ACTIVE and the operation succeeds, and on any
     * failure the session becomes CLOSED and the operation fails with the error's description.
     */
    private void openAgentSession(AgentSessionContext context, ItemRecoveryOperation operation) {
        try {
            synchronized (context.getLOCK()) {
                operation.setStarted();
            }
            // The supplier lets opening abort once a stop is set on the operation's request.
            agentSessionService.openAgentSession(context, () -> operation.getRequest().isStop());
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                operation.setSucceeded();
            }
            alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionOpenedEvent(context.getUserSessionId(), context.getUuid()));
        } catch (Throwable t) {
            alerter.error(t);
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getDescription(t));
            }
        }
    }

    /**
     * Mounts the disks of the savepoint into the machine of the agent session; the returned
     * operation holds the mounted disks once it has succeeded. The virtual mount session is closed
     * with its agent session.
     */
    public OpenResponse createVirtualMountSession(String agentSessionUuid, VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        // The agent session must exist and the savepoint must resolve before anything is stored;
        // otherwise an exception is thrown and no virtual mount context is created.
        AgentSessionContext agentContext = (AgentSessionContext) getExistingContext(agentSessionUuid);
        com.company.product.services.savepoint.model.Savepoint savepoint =
                genericResolver.get(com.company.product.services.savepoint.model.Savepoint.class, request.getSpId());
        if (savepoint == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.sp"));
        }
        String sessionUuid = UUID.randomUUID().toString();
        VirtualMountSessionContext context = new VirtualMountSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setHvType(request.getHvType())
                .setTargetType(request.getType())
                .setTargetId(request.getId())
                .setAppScan(request.getAppScan())
                .setApplicationType(request.getAppType())
                .setOriginalDriveUuids(request.getOriginalDriveUuids())
                .setSavepointInfo(request.getSpId(), savepoint.getUuid());
        // A request that names an application type overwrites the agent session's type, which
        // later decides what listDatabases queries; a null type leaves it as it was.
        if (request.getAppType() != null) {
            agentContext.setApplicationType(request.getAppType());
        }
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        ephemeralDataService.store(SOURCE, sessionUuid, context, SESSION_TIMEOUT, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                // The virtual mount context is prolonged for as long as its agent context is still
                // stored, so it lives exactly as long as the agent session it depends on.
                return ephemeralDataService.get(SOURCE, agentSessionUuid) != null;
            }

            @Override
            public void onAfterRemove(Object object) {
                // Only closes when the agent still points at this context, so an older virtual
                // mount session expiring never closes a newer one opened on the same agent.
                if (agentContext.getVirtualMountSessionContext() == context) {
                    virtualMountSessionService.closeVirtualMountSession(agentContext);
                }
            }
        });
        // As in the other create methods, async failures are only logged and sync failures
        // propagate; the operation id is returned in both cases.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.rts.open.task"), BasicAccountInfo.create(), factory -> {
                try {
                    virtualMountSessionService.openVirtualMountSession(context, agentContext, operation,
                            (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } else {
            virtualMountSessionService.openVirtualMountSession(context, agentContext, operation,
                    (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound));
        }
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Lists a path of a virtual mount session; returns the id of the finished operation that holds
     * the listing.
     */
    public String list(ListPathRequest request, RtsItemRecoveryFacadeListType listType) throws RtsItemRecoveryServiceException {
        return virtualMountListOperation.run(request, listType);
    }

    /**
     * Recovers files of the mounted disks into the machine of the agent session, in the background.
     * Returns the id of the recovery operation.
     */
    public String recoverFiles(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
        // The session must be a stored agent session; the operation is registered under the lock
        // because tasks may already be updating the context's operations.
        AgentSessionContext context = (AgentSessionContext) getExistingContext(request.getSessionUuid());
        ItemRecoveryOperation operation = new ItemRecoveryOperation(new RecoveryRequest(), false);
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
        taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
            // The agent may have no virtual mount session yet, in which case the events carry a
            // placeholder name and no source session details.
            VirtualMountSessionContext mountContext = context.getVirtualMountSessionContext();
            String backupObjectName = mountContext == null ? Lang.get("common.na") : getBackupObjectName(mountContext);
            // A failure while building or sending the started event is only logged, so the
            // recovery itself still runs.
            try {
                alerter.eventInfo(EventConstants.SOURCE.RTS, new FileRecoveryStartedEvent(context.getUuid(),
                        mountContext == null ? null : mountContext.getUuid(), operation.getId(),
                        mountContext == null ? null : new SessionRequestDto().setHvType(mountContext.getHvType())
                                .setTargetType(mountContext.getTargetType()).setTargetId(mountContext.getTargetId())
                                .setSavePointId(mountContext.getSpId()),
                        new AgentSessionRequestDto().setVid(context.getVid()).setIpAddress(context.getIpAddress())
                                .setPort(context.getPort()).setCredentialDto(context.getCredential())
                                .setTransporterVid(context.getTransporterVid()),
                        new FileRecoveryRequestDto().setSessionUuid(request.getSessionUuid()).setPaths(request.getPaths())
                                .setRecoveryType(DtoHelperService.convertTo(FileRecoveryRequestDto.RECOVERY_TYPE.class, request.getRecoveryType()))
                                .setOverwriteBehaviour(DtoHelperService.convertTo(FileRecoveryRequestDto.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
                                .setLocation(DtoHelperService.convertTo(FileRecoveryRequestDto.LOCATION.class, request.getLocation()))
                                .setCredentialDto(request.getCredentialDto()).setPath(request.getPath())
                                .setPathObjects(request.getPathObjects()),
                        backupObjectName));
            } catch (Throwable t) {
                alerter.error(t);
            }
            synchronized (context.getLOCK()) {
                operation.setStarted();
            }
            RecoveryResponse response = applicationContext.getBean(FileRecoveryService.class).recover(context, request);
            synchronized (context.getLOCK()) {
                if (response.isFailed()) {
                    operation.setFailed().setReason(response.getReason());
                } else {
                    operation.setSucceeded();
                }
            }
            // Failure takes precedence over a stop; a stopped recovery that did not fail is
            // reported as STOPPED even though its operation is marked succeeded.
            FlrConstants.OPERATION_STATUS status = response.isFailed() ? FlrConstants.OPERATION_STATUS.FAILED
                    : operation.getRequest().isStop() ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
            alerter.event(response.isFailed() ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS, new FileRecoveryCompleteEvent(operation.getId(), status, response.getReason(), backupObjectName));
        });
        return operation.getId();
    }

    private String getBackupObjectName(AbstractSessionContext<?, ?> context) {
        // The inventory id comes from the context's target type and target id; an unresolved
        // object gives the localized placeholder name instead of null.
        BackupObject backupObject = InventoryUtils.get(genericResolver, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
        return backupObject == null ? Lang.get("common.na") : backupObject.getName();
    }
}
