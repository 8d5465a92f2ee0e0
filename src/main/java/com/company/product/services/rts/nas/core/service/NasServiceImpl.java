/*
 * Serves the public item recovery API for NAS share backups by translating API DTOs into the
 * internal requests of the NAS operations. Sessions live in the ephemeral data service under
 * SOURCE. getState both reads a session and extends its life, while getContext only reads it and
 * throws when it is gone. Listing takes two steps: the list operation returns an operation id, and
 * the collect operation fetches that operation's result. Failures leave as
 * ItemRecoveryManagementException; one that is already of that type passes through unwrapped.
 */
package com.company.product.services.rts.nas.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.CollectListResultOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.nas.core.operation.NasSearchOperation;
import com.company.product.services.rts.nas.core.operations.NasDownloadOperation;
import com.company.product.services.rts.nas.core.operations.NasForwardOperation;
import com.company.product.services.rts.nas.core.operations.NasListOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.operations.NasRecoveryOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * File recovery from NAS share backups, through the NAS sessions of the repository's transporter.
 */
@Service
public class NasServiceImpl implements NasService {

    /**
     * Key under which session contexts are stored in and read from the ephemeral data service.
     */
    private static final String SOURCE = "ITEM_RECOVERY_SERVICE";

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private NasSessionOpenOperation nasSessionOpenOperation;

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    private NasListOperation nasListOperation;

    /**
     * Fetches a finished listing by session and operation id; used both right after a listing and
     * for a listing requested earlier.
     */
    @Autowired
    private CollectListResultOperation<NasSessionContext, NasFlrSession> collectListResultOperation;

    @Autowired
    private NasSearchOperation nasSearchOperation;

    @Autowired
    private NasDownloadOperation nasDownloadOperation;

    @Autowired
    private NasForwardOperation nasForwardOperation;

    @Autowired
    private NasRecoveryOperation nasRecoveryOperation;

    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        nasSessionOpenOperation.closeAllSessions();
    }

    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryManagementException {
        try {
            // NAS sessions always open with application item recovery and application scanning
            // turned off, whatever the request holds; the user session id comes from the current
            // authentication, not from the request.
            OpenResponse response = nasSessionOpenOperation.run(new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequest.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequest.getType()))
                    .setId(createRequest.getId())
                    .setSpId(createRequest.getSpId())
                    .setOlrSupport(false)
                    .setAppScan(false)
                    .setProxyTransporterVid(createRequest.getProxyTransporterVid()));
            // Returns the session uuid and the id of the open operation, which getOperationStatus
            // can report on.
            return new FlrCreateResultDto().setSessionUuid(response.getSessionUuid()).setOperationId(response.getOperationId());
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Reading the state keeps the session alive.
     */
    @Override
    public FlrSessionStateDto getState(String sessionId) {
        // Unlike getContext, this read extends the session's life; a missing session gets
        // exists=false instead of an exception.
        NasSessionContext context = ephemeralDataService.getAndProlong(SOURCE, sessionId);
        if (context == null) {
            return new FlrSessionStateDto().setExists(false);
        }
        // Read under the session lock, so the state, the last download id and the active-download
        // flag are taken together.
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
    @Override
    public OperationStatusDto getOperationStatus(String sessionId, String operationId) throws ItemRecoveryManagementException {
        // A missing session throws, while a missing operation gives null.
        NasSessionContext context = getContext(sessionId);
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

    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionId, String listId) throws ItemRecoveryManagementException {
        try {
            FlrSessionListResult result = collectListResultOperation.run(sessionId, listId);
            // A stored listing comes back with start and limit 0 and the NORMAL filter, whatever
            // filter produced it.
            return itemDtoFactory.createList(result, 0, 0, FlrConstants.LIST_FILTER.NORMAL, getContext(sessionId).getResolver(), null);
        } catch (ItemRecoveryManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionId, String onceSelectedPath, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryManagementException, RtsItemRecoveryException {
        try {
            FlrConstants.LIST_FILTER filter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            // First step of the listing: the list operation returns the id under which its result
            // is stored.
            String operationId = nasListOperation.run(new ListPathRequest().setUuid(sessionId).setPath(onceSelectedPath)
                    .setListFilter(filter)
                    .setListMode(DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode))
                    .setStart(start).setLimit(limit));
            FlrSessionListResult result = collectListResultOperation.run(sessionId, operationId);
            // Null start and limit become 0 and a null filter becomes NORMAL. The session context
            // is looked up again here, so a session that disappeared in between makes the call
            // fail.
            return itemDtoFactory.createList(result, start == null ? 0 : start, limit == null ? 0 : limit,
                    filter == null ? FlrConstants.LIST_FILTER.NORMAL : filter, getContext(sessionId).getResolver(), null);
        } catch (ItemRecoveryManagementException e) {
            throw e;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public String search(SearchRequest request) throws ItemRecoveryManagementException {
        try {
            // A null path searches from the root "/".
            return nasSearchOperation.run(request.getSessionUuid(), request.getPath() == null ? "/" : request.getPath(), request.getFilter());
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public void remove(String sessionId, String operationId) throws ItemRecoveryManagementException {
        NasSessionContext context = getContext(sessionId);
        synchronized (context.getLOCK()) {
            // Removed under the session lock, like the read in getOperationStatus.
            context.getOperations().remove(operationId);
        }
    }

    @Override
    public void forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException {
        try {
            // The client's offset gives the zone for item times and for the date in the archive
            // name.
            DateTimeZone clientZone = toZone(forwardRequest.getClientTimeOffsetToUtc());
            // Origin paths are the same as the requested paths, and the archive name always ends
            // in ".zip" and is built from the current time in the client's zone.
            ItemForwardRequest request = new ItemForwardRequest().setSessionUuid(forwardRequest.getSessionUuid())
                    .setTo(forwardRequest.getTo()).setCc(forwardRequest.getCc())
                    .setSubject(forwardRequest.getSubject()).setBody(forwardRequest.getBody())
                    .setPaths(forwardRequest.getPaths()).setOriginPaths(forwardRequest.getPaths())
                    .setNames(forwardRequest.getNames()).setPathObjects(forwardRequest.getPathObjects())
                    .setPack(forwardRequest.isPack()).setClientTimeZone(clientZone)
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, forwardRequest.getEncoding()))
                    .setOptions(forwardRequest.getOptions())
                    .setResultingFilename(resultingFilename(clientZone) + ".zip");
            // Forwarding is requested as asynchronous, and nothing from run is returned to the
            // caller.
            request.setAsync(true);
            nasForwardOperation.run(request);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The items are downloaded into a temporary file, which the caller sends and deletes.
     */
    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        // Declared outside the try so the failure path can delete a file that was already created.
        File file = null;
        try {
            // Packed downloads get a .zip suffix, others .tmp.
            file = File.createTempFile("nas-download", downloadRequest.isPack() ? ".zip" : ".tmp");
            // Try-with-resources closes the stream before the file is returned or deleted.
            try (OutputStream stream = new FileOutputStream(file)) {
                nasDownloadOperation.run(new ItemDownloadRequest().setUuid(downloadRequest.getSessionUuid())
                        .setPaths(downloadRequest.getPaths()).setOriginPaths(downloadRequest.getPaths())
                        .setPathObjects(downloadRequest.getPathObjects()).setStream(stream)
                        .setPack(downloadRequest.isPack())
                        .setClientTimeZone(toZone(downloadRequest.getClientTimeOffsetToUtc()))
                        .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, downloadRequest.getEncoding()))
                        .setOptions(downloadRequest.getOptions()));
            }
            return file;
        } catch (Throwable t) {
            // On any failure the partial file is deleted; on success the caller owns the file.
            if (file != null) {
                file.delete();
            }
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public void recover(NasRecoveryRequest recoveryRequest) throws ItemRecoveryManagementException, RtsItemRecoveryServiceException {
        try {
            nasRecoveryOperation.run(recoveryRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public void closeSession(String sessionId, boolean force) throws ItemRecoveryManagementException {
        try {
            CloseRequest request = new CloseRequest().setSessionUuid(sessionId);
            request.setForce(force);
            nasSessionCloseOperation.run(request);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Plain read that, unlike getState, does not extend the session; every caller needing a
     * session fails with the no-session-state message once it is gone.
     */
    private NasSessionContext getContext(String sessionId) throws ItemRecoveryManagementException {
        NasSessionContext context = ephemeralDataService.get(SOURCE, sessionId);
        if (context == null) {
            throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.session.state"));
        }
        return context;
    }

    /**
     * The offset is in milliseconds ahead of UTC: 3600000 gives +01:00, -18000000 gives -05:00,
     * and null gives UTC.
     */
    private static DateTimeZone toZone(Integer clientTimeOffsetToUtc) {
        return clientTimeOffsetToUtc == null ? DateTimeZone.UTC : DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
    }

    /**
     * Formats the current time in the client's zone with LocaleUtils.getTimestampFormat12(), puts
     * it into the localized file name text, then passes that to renderFilename with "-". The
     * caller appends ".zip".
     */
    private static String resultingFilename(DateTimeZone clientZone) {
        String date = RenderingUtils.prettyDate(new DateTime().withZone(clientZone), LocaleUtils.getTimestampFormat12());
        return RenderingUtils.renderFilename(Lang.get("services.flr.file.name", date), "-");
    }
}
