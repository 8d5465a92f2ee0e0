/*
 * Entry point for file level recovery: each public method turns an API request into a call
 * request, runs the matching operation bean and maps its result back to a DTO. Every session
 * context lives in the ephemeral data store under one source key and is looked up by session UUID;
 * only getState prolongs a context's lifetime, while the other lookups leave it as it is. Reads
 * and edits of a context's state and operation map happen under the context's lock, the same lock
 * the operations hold while they update them. A listing runs the list operation and then collects
 * its result by the returned operation id, so it is answered in one call. A download writes into a
 * temporary file that the caller owns, while a forward marks its request asynchronous.
 */
package com.company.product.services.flr.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExportRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.FileExportOperation;
import com.company.product.services.flr.core.operations.FlrCollectExtendedInfoOperation;
import com.company.product.services.flr.core.operations.FlrCollectListResultOperation;
import com.company.product.services.flr.core.operations.FlrDownloadOperation;
import com.company.product.services.flr.core.operations.FlrForwardOperation;
import com.company.product.services.flr.core.operations.FlrListOperation;
import com.company.product.services.flr.core.operations.FlrSearchOperation;
import com.company.product.services.flr.core.operations.FlrSessionCloseOperation;
import com.company.product.services.flr.core.operations.FlrSessionOpenOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * File level recovery sessions on the disks of a backup, with the application item sessions opened
 * in them; and the recovery sessions of a tenant as a whole: whether a user's login still has
 * sessions open, and closing them all when the tenant is disabled.
 */
@Service
public class ItemRecoveryService implements TenantLifecycleAware {

    /**
     * Key under which the ephemeral data store keeps the recovery session contexts. File, NAS,
     * agent and disk mount contexts all share it, as tenantDisable shows, and getContext looks
     * sessions up by UUID within it.
     */
    private static final String SOURCE = "ITEM_RECOVERY_SERVICE";

    /**
     * Reports the errors caught while sessions are closed on tenant disable.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private FlrSessionOpenOperation flrSessionOpenOperation;

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    private FlrListOperation flrListOperation;

    @Autowired
    private FlrCollectListResultOperation flrCollectListResultOperation;

    @Autowired
    private FlrSearchOperation flrSearchOperation;

    @Autowired
    private FlrCollectExtendedInfoOperation flrCollectExtendedInfoOperation;

    @Autowired
    private FlrDownloadOperation flrDownloadOperation;

    @Autowired
    private FlrForwardOperation flrForwardOperation;

    @Autowired
    private FileExportOperation fileExportOperation;

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    /**
     * Closes disk mount sessions, which are closed by UUID rather than through a context close
     * operation.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    /**
     * Whether the user session opened a recovery session that is not closed yet.
     */
    public boolean hasActiveRecoverySessions(String userSessionId) {
        // Scans every stored context of every kind. Objects.equals matches a context with no user
        // session id only when the argument is null too, and never throws. Any state other than
        // CLOSED counts as active.
        List<AbstractSessionContext<?, ?>> contexts = ephemeralDataService.getAll(SOURCE);
        for (AbstractSessionContext<?, ?> context : contexts) {
            if (Objects.equals(userSessionId, context.getUserSessionId())
                    && context.getState() != AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every recovery session of the tenant through the close of its kind, forced.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        // Each close has its own try, so a failure is reported and the loop goes on to the next
        // context. Contexts of any other kind are left untouched. Every close request is forced.
        List<AbstractSessionContext<?, ?>> contexts = ephemeralDataService.getAll(SOURCE);
        for (AbstractSessionContext<?, ?> context : contexts) {
            try {
                if (context instanceof FlrSessionContext) {
                    flrSessionCloseOperation.run(forced(new CloseContextRequest<FlrSessionContext>().setExplicitContext((FlrSessionContext) context)));
                } else if (context instanceof NasSessionContext) {
                    nasSessionCloseOperation.run(forced(new CloseContextRequest<NasSessionContext>().setExplicitContext((NasSessionContext) context)));
                } else if (context instanceof AgentSessionContext) {
                    agentSessionCloseOperation.run(forced(new CloseContextRequest<AgentSessionContext>().setExplicitContext((AgentSessionContext) context)));
                } else if (context instanceof DiskMountSessionContext) {
                    // Disk mount sessions are closed through the RTS service by UUID, with force
                    // set on a plain close request.
                    CloseRequest closeRequest = new CloseRequest().setSessionUuid(context.getUuid());
                    closeRequest.setForce(true);
                    rtsItemRecoveryService.closeDiskMountSession(closeRequest);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Sets force on the request and returns the same object, so it can wrap a request that is
     * built inline.
     */
    private static <T extends AbstractSessionContext<?, ?>> CloseContextRequest<T> forced(CloseContextRequest<T> request) {
        request.setForce(true);
        return request;
    }

    /**
     * The new session is tied to the caller's user session id from the authentication info, which
     * is what hasActiveRecoverySessions matches later. DTO enums are mapped by DtoHelperService,
     * and Boolean.TRUE.equals turns a null olrSupport or appScan into false. The result carries
     * the new session UUID and the operation id of the open.
     */
    public FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryServiceException {
        OpenResponse response = flrSessionOpenOperation.run(new OpenRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequest.getHvType()))
                .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequest.getType()))
                .setId(createRequest.getId())
                .setSpId(createRequest.getSpId())
                .setOlrSupport(Boolean.TRUE.equals(createRequest.getOlrSupport()))
                .setAppScan(Boolean.TRUE.equals(createRequest.getAppScan()))
                .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType()))
                .setProxyTransporterVid(createRequest.getProxyTransporterVid()));
        return new FlrCreateResultDto().setSessionUuid(response.getSessionUuid()).setOperationId(response.getOperationId());
    }

    /**
     * Reading the state keeps the session alive; a session that is gone reads as not existing.
     */
    public FlrSessionStateDto getState(String sessionUuid) {
        // getAndProlong extends the context's lifetime in the store, unlike getContext. A missing
        // context gives exists false instead of an exception.
        FlrSessionContext context = ephemeralDataService.getAndProlong(SOURCE, sessionUuid);
        if (context == null) {
            return new FlrSessionStateDto().setExists(false);
        }
        // The lock is the one operations hold while they change the state and the last download,
        // so the values are read as one consistent snapshot.
        synchronized (context.getLOCK()) {
            return new FlrSessionStateDto().setExists(true)
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, context.getState()))
                    .setLastDownloadOperationId(context.getLastDownloadOperationId())
                    .setActiveDownloads(context.isProlongableOperationInProgress());
        }
    }

    /**
     * Null when the session holds no such operation.
     */
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        // Throws when the session is gone, unlike getState, and does not prolong it. The lock
        // guards the operation map and the operation's fields against the operation thread that
        // updates them.
        FlrSessionContext context = getContext(sessionUuid);
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            return operation == null ? null : new OperationStatusDto()
                    .setId(operation.getId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, operation.getState()))
                    .setReason(operation.getReason())
                    .setReasonHint(operation.getReasonHint())
                    .setProgress(operation.getProgress())
                    .setFound(operation.getFound());
        }
    }

    /**
     * Starts the listing, then collects its result by the returned operation id. The factory gets
     * 0 for a null start or limit and NORMAL for a null filter; for example, start null with limit
     * 50 reaches it as 0 and 50.
     */
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryServiceException {
        FlrConstants.LIST_FILTER filter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
        String operationId = flrListOperation.run(new ListPathRequest().setUuid(sessionUuid).setPath(path).setListFilter(filter)
                .setListMode(DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode)).setStart(start).setLimit(limit));
        FlrSessionListResult result = flrCollectListResultOperation.run(sessionUuid, operationId);
        // getContext runs after the listing, so a session that vanished in the meantime ends in an
        // exception rather than a list.
        return itemDtoFactory.createList(result, start == null ? 0 : start, limit == null ? 0 : limit,
                filter == null ? FlrConstants.LIST_FILTER.NORMAL : filter, getContext(sessionUuid).getResolver(), null);
    }

    /**
     * Collects a listing by an operation id obtained earlier, with no paging (0, 0) and the NORMAL
     * filter.
     */
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        FlrSessionListResult result = flrCollectListResultOperation.run(sessionUuid, operationId);
        return itemDtoFactory.createList(result, 0, 0, FlrConstants.LIST_FILTER.NORMAL, getContext(sessionUuid).getResolver(), null);
    }

    public String search(SearchRequest request) throws ItemRecoveryServiceException {
        // A missing path searches from the root "/". The string the search operation returns is
        // passed back unchanged.
        return flrSearchOperation.run(request.getSessionUuid(), request.getPath() == null ? "/" : request.getPath(), request.getFilter());
    }

    /**
     * All the properties of the application item at the path.
     */
    public OlrGetExtendedInfoResultDto getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryServiceException {
        // AbstractCollectExtendedInfoOperation.run returns only after it has stored an
        // OlrCollectExtendedInfoResult as the operation's result, so the result can be read and
        // cast right away. The operation stays in the session until remove drops it.
        String operationId = flrCollectExtendedInfoOperation.run(sessionUuid, path);
        FlrSessionContext context = getContext(sessionUuid);
        Result result;
        synchronized (context.getLOCK()) {
            result = context.getOperations().get(operationId).getResult();
        }
        return new OlrGetExtendedInfoResultDto(itemDtoFactory.createExtendedInfo(((OlrCollectExtendedInfoResult) result).getInfo()));
    }

    /**
     * Drops an operation and its result from the session. The session must exist, or getContext
     * throws.
     */
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        FlrSessionContext context = getContext(sessionUuid);
        synchronized (context.getLOCK()) {
            context.getOperations().remove(operationId);
        }
    }

    /**
     * The items are downloaded into a temporary file, which the caller sends and deletes.
     */
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryServiceException {
        // The suffix is .zip when the items are packed and .tmp otherwise. Try-with-resources
        // closes the stream before the file is returned, so the caller reads complete content.
        File file = null;
        try {
            file = File.createTempFile("flr-download", downloadRequest.isPack() ? ".zip" : ".tmp");
            try (OutputStream stream = new FileOutputStream(file)) {
                // Paths and origin paths get the same list. The operation may rewrite paths for
                // the session, while origin paths keep the user's selection for the started event.
                flrDownloadOperation.run(new ItemDownloadRequest().setUuid(downloadRequest.getSessionUuid())
                        .setPaths(downloadRequest.getPaths()).setOriginPaths(downloadRequest.getPaths())
                        .setPathObjects(downloadRequest.getPathObjects()).setStream(stream)
                        .setPack(downloadRequest.isPack())
                        .setClientTimeZone(toZone(downloadRequest.getClientTimeOffsetToUtc()))
                        .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, downloadRequest.getEncoding()))
                        .setOptions(downloadRequest.getOptions()));
            }
            return file;
        } catch (Throwable t) {
            // On any failure, including the operation's own exception, the partial temp file is
            // deleted and the error is wrapped, so after an error the caller has no file to clean
            // up.
            if (file != null) {
                file.delete();
            }
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Sends the items by email in the background.
     */
    public void forward(ForwardRequest forwardRequest) throws ItemRecoveryServiceException {
        // The zone is computed once, so the request and the attachment name use the same client
        // time.
        DateTimeZone clientZone = toZone(forwardRequest.getClientTimeOffsetToUtc());
        ItemForwardRequest request = new ItemForwardRequest().setSessionUuid(forwardRequest.getSessionUuid())
                .setTo(forwardRequest.getTo()).setCc(forwardRequest.getCc())
                .setSubject(forwardRequest.getSubject()).setBody(forwardRequest.getBody())
                .setPaths(forwardRequest.getPaths()).setOriginPaths(forwardRequest.getPaths())
                .setNames(forwardRequest.getNames()).setPathObjects(forwardRequest.getPathObjects())
                .setPack(forwardRequest.isPack()).setClientTimeZone(clientZone)
                .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, forwardRequest.getEncoding()))
                .setOptions(forwardRequest.getOptions())
                .setResultingFilename(resultingFilename(clientZone) + ".zip");
        // An asynchronous forward queues its work and returns, so its errors reach the request's
        // success and failure handling rather than this caller.
        request.setAsync(true);
        flrForwardOperation.run(request);
    }

    /**
     * Exports the items to the share in the background.
     */
    public void exportToShare(ExportRequest exportRequest) throws ItemRecoveryServiceException {
        // The context is read first for its target type and id, which make the BoVid; this throws
        // if the session is gone. The raw offset is passed on, together with a file name built
        // from its zone.
        FlrSessionContext context = getContext(exportRequest.getSessionUuid());
        fileExportOperation.run(context, new ItemExportRequest()
                .setLocation(DtoHelperService.convertTo(ItemExportRequest.LOCATION.class, exportRequest.getLocation()))
                .setSessionUuid(exportRequest.getSessionUuid())
                .setBoVid(InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()))
                .setPaths(exportRequest.getPaths()).setOriginPaths(exportRequest.getPaths())
                .setPathObjects(exportRequest.getPathObjects())
                .setPath(exportRequest.getPath())
                .setCredentialDto(exportRequest.getCredentialDto())
                .setAdvancedOptions(exportRequest.getAdvancedOptions())
                .setClientTimeOffsetToUtc(exportRequest.getClientTimeOffsetToUtc())
                .setResultingFilename(resultingFilename(toZone(exportRequest.getClientTimeOffsetToUtc())) + ".zip"));
    }

    /**
     * Force is passed through as given.
     */
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryServiceException {
        CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid);
        request.setForce(force);
        flrSessionCloseOperation.run(request);
    }

    private FlrSessionContext getContext(String sessionUuid) throws ItemRecoveryServiceException {
        // A plain get with no prolonging. A missing session becomes an exception with a localized
        // message.
        FlrSessionContext context = ephemeralDataService.get(SOURCE, sessionUuid);
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        return context;
    }

    /**
     * The offset is in milliseconds: 3600000 gives UTC+01:00, -18000000 gives UTC-05:00, and null
     * gives UTC. Joda rejects an offset beyond ±23:59:59.999 with IllegalArgumentException.
     */
    private static DateTimeZone toZone(Integer clientTimeOffsetToUtc) {
        return clientTimeOffsetToUtc == null ? DateTimeZone.UTC : DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
    }

    /**
     * Formats the current time in the client's zone with LocaleUtils.getTimestampFormat12, puts it
     * into the localized file name template and passes the result through
     * RenderingUtils.renderFilename with "-". Callers add the .zip suffix.
     */
    private static String resultingFilename(DateTimeZone clientZone) {
        String date = RenderingUtils.prettyDate(new DateTime().withZone(clientZone), LocaleUtils.getTimestampFormat12());
        return RenderingUtils.renderFilename(Lang.get("services.flr.file.name", date), "-");
    }
}
