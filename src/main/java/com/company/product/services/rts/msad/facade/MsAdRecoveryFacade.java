/*
 * Exposes Active Directory item recovery to remote callers as a Spring service. Each remote method
 * checks its arguments, turns API enums and client paths into internal request objects, and hands
 * the work to MsAdItemRecoveryService. Any Throwable raised inside a method's try block comes back
 * as MsAdRecoveryException. A session uuid ties the calls together. recover, search and
 * getExtendedInfo return a string from the service. The methods that take an operationId read the
 * state, result or listing for that id in the same session, and list and remove also discard
 * operations.
 */
package com.company.product.services.rts.msad.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.ListInstancesDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.msad.MsAdRecoveryException;
import com.company.product.api.services.recovery.msad.MsAdRecoveryManagement;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.MsAdItemRecoveryService;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MsAdRecoveryManagement.class)
public class MsAdRecoveryFacade implements MsAdRecoveryManagement {

    /**
     * The single backend for sessions, operations, name resolvers and result wrapping; every
     * method here delegates to it.
     */
    @Autowired
    private MsAdItemRecoveryService itemRecoveryService;

    /**
     * Used only in list, to report a failed operation cleanup without letting that failure replace
     * the method's outcome.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public ListInstancesDto listMsadInstances(String sessionUuid) throws MsAdRecoveryException {
        List<String> instances = new ArrayList<>();

        // There is no try block here, so a context of another type fails with a ClassCastException
        // that is not wrapped. A missing context fails with a message that names the uuid.
        AgentSessionContext context = (AgentSessionContext) itemRecoveryService.getSessionContext(sessionUuid);
        if (context == null) {
            throw new MsAdRecoveryException(Lang.get("services.rts.error.no.session.state", sessionUuid));
        }

        return new ListInstancesDto(instances);

    }

    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public FlrListDto<RecoverableItemDto> list(final String sessionUuid, String path, final ApiConstants.RECOVERY_LIST_FILTER listFilter, final ApiConstants.RECOVERY_LIST_MODE listMode, final Integer start, final Integer limit) throws MsAdRecoveryException {
        // This check runs before the try block, so its failure leaves the method as
        // ValidationUtils throws it and is not wrapped in MsAdRecoveryException.
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try {
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            // The client path is mapped through the session's resolver with the flag false. A null
            // or empty result then becomes the root.
            path = RtsUtils.convertPath(path, resolver, false);
            path = ((path == null) || path.isEmpty()) ? "/" : path; // show root if not set

            String operationId = null;
            // This is computed after the root default, so a null or empty path, or one that
            // converts to empty, counts as a root request.
            final boolean rootFolderRequest = "/".equals(path);
            // API filter and mode enums are mapped to their FLR counterparts; targetListMode also
            // decides below whether a database name is looked up.
            final FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            final FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);

            FlrSessionListResult res = null;

            // Listing takes two steps. list starts an operation and returns its id, and that id
            // then fetches the result. The finally block removes the operation even when fetching
            // the result throws.
            try {
                ListPathRequest req =
                        new ListPathRequest().setUuid(sessionUuid)
                                .setPath(path)
                                .setListMode(targetListMode)
                                .setListFilter(targetListFilter)
                                .setStart(start)
                                .setLimit(limit);

                // operationId is an mount operation id
                operationId = itemRecoveryService.list(req);

                // retrieving listResult using virtual mount id
                res = itemRecoveryService.getVirtualMountListResult(sessionUuid, operationId);

            } finally {
                // operationId stays null when list itself threw, and then there is nothing to
                // remove.
                if (operationId != null) {
                    try {
                        itemRecoveryService.removeOperation(sessionUuid, operationId);
                    } catch (Throwable t2) {
                        // The cleanup failure is logged and swallowed. An exception from the try
                        // block still propagates, and a listing that succeeded is still returned.
                        alerter.error(t2);
                    }
                }

            }

            String dbName = null;

            // Only APP_CONTENTS listings look up a database name for the path; every other mode
            // passes null to wrapListResult.
            if (targetListMode == FlrConstants.LIST_MODE.APP_CONTENTS) {
                dbName = itemRecoveryService.getDbName(sessionUuid, path);
            }

            // Missing paging values get defaults here. For example, start=null and limit=null wrap
            // the result with offset 0 and limit 4000, while start=20 and limit=50 pass through
            // unchanged.
            return itemRecoveryService.wrapListResult(res,
                    start == null ? 0 : start,
                    limit == null ? 4000 : limit,
                    targetListFilter,
                    rootFolderRequest,
                    resolver,
                    dbName);
        } catch (Throwable th) {
            // This wraps every failure from the try block, including Errors and the cleanup-free
            // path, in a single exception type.
            throw new MsAdRecoveryException(th);
        }
    }


    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String getExtendedInfo(final String sessionUuid, final String path) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");

        try {
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            // The path is required to be non-empty, yet it may still convert to null or empty; it
            // then falls back to "/" exactly as in list.
            String convertedPath = RtsUtils.convertPath(path, resolver, false);
            convertedPath = ((convertedPath == null) || convertedPath.isEmpty()) ? "/" : convertedPath;

            ItemInfoRequest infoRequest = new ItemInfoRequest().setSessionUuid(sessionUuid).setPath(convertedPath);

            // The service's string is returned unchanged.
            return itemRecoveryService.getExtendedInfo(infoRequest);

        } catch (Throwable th) {
            throw new MsAdRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(final String sessionUuid, final String operationId)
            throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            Result result = itemRecoveryService.getOperationResult(sessionUuid, operationId);
            // A null result fails this check as well, because instanceof is false for null. The
            // exception thrown here is caught below and wrapped inside a second
            // MsAdRecoveryException.
            if (!(result instanceof OlrCollectExtendedInfoResult)) {
                throw new MsAdRecoveryException(Lang.get("services.olr.wrong.operation.result.type"));
            }

            // The service's DTO factory converts the collected info into the API DTO.
            OlrExtendedInfoDto itemExtendedInfoDto =
                    itemRecoveryService.getItemDtoFactory().createExtendedInfo(
                            ((OlrCollectExtendedInfoResult) result).getInfo());

            return new OlrGetExtendedInfoResultDto(itemExtendedInfoDto);
        } catch (Throwable t) {
            throw new MsAdRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            OperationStatus status = itemRecoveryService.getOperationState(sessionUuid, operationId);
            // An unknown operation comes back to the caller as null rather than as an error.
            if (status == null) {
                return null;
            }

            // Only the state needs enum conversion; the id, reason, progress and found values are
            // copied as they are.
            return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());

        } catch (Throwable th) {
            throw new MsAdRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public void remove(String sessionUuid, String operationId) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            itemRecoveryService.removeOperation(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new MsAdRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public void closeAgentSession(String sessionUuid, boolean force) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // Closing is always requested as asynchronous; only the force flag comes from the
            // caller.
            CloseRequest request = (CloseRequest) new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(true);
            itemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new MsAdRecoveryException(t);
        }
    }

    /**
     * Rewrites the request's databasePath in place into the form produced by the resolver. A null
     * or blank path leaves the request untouched. The resolver comes from the virtual-mount
     * session attached to the agent session, not from the request's own uuid. A missing session
     * context ends in a NullPointerException, which recover wraps.
     */
    private void detectDatabasePath(MsAdRecoveryRequest msAdRecoveryRequest) throws RtsItemRecoveryServiceException {
        String databasePath = msAdRecoveryRequest.getDatabasePath();

        if (databasePath == null || databasePath.trim().isEmpty()) {
            return;
        }

        AgentSessionContext agentSessionContext = (AgentSessionContext) itemRecoveryService.getSessionContext(msAdRecoveryRequest.getSessionUuid());
        FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(agentSessionContext.getVirtualMountSessionContext().getUuid());

        // Conversion here passes true, unlike the listing paths. A blank outcome means the path
        // could not be mapped and stops the recovery.
        String detectedPath = RtsUtils.convertPath(databasePath, resolver, true);
        if (detectedPath == null || detectedPath.trim().isEmpty()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.msad.cannot.detect.database.path", databasePath));
        }
        // Because the caller's object is mutated, recover reads the converted value when it builds
        // the internal request.
        msAdRecoveryRequest.setDatabasePath(detectedPath);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String recover(MsAdRecoveryRequest request) throws MsAdRecoveryException {
        String resOperationId = null;
        try {
            // Unlike the other methods, this check sits inside the try block, so its failure is
            // wrapped. A null request ends in a NullPointerException that is wrapped in the same
            // way.
            ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");

            // This must run before the builder below, which copies request.getDatabasePath() and
            // would otherwise take the unconverted path.
            detectDatabasePath(request);

            // Recovery type, location, overwrite behaviour and password handling are converted
            // enum by enum; msadStop is carried over as stopADInstance.
            MsAdItemRecoveryRequest recoveryRequest = new MsAdItemRecoveryRequest()
                    .setRecoveryType(DtoHelperService.convertTo(MsAdItemRecoveryRequest.RECOVERY_TYPE.class, request.getRecoveryType()))
                    .setCredentialDto(request.getCredentialDto())
                    .setDatabasePath(request.getDatabasePath())
                    .setItems(request.getItems())
                    .setLocation(DtoHelperService.convertTo(MsAdItemRecoveryRequest.LOCATION.class, request.getLocation()))
                    .setOverwriteBehaviour(DtoHelperService.convertTo(MsAdItemRecoveryRequest.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
                    .setPath(request.getPath())
                    .setSessionUuid(request.getSessionUuid())
                    .setUserPassword(DtoHelperService.convertTo(MsAdItemRecoveryRequest.USER_PASSWORD.class, request.getUserPassword()))
                    .setDitRecovery(request.isDitRecovery())
                    .setStopADInstance(request.isMsadStop());

            // The service's operation id is handed back so the caller can poll status and later
            // fetch the result.
            resOperationId = itemRecoveryService.recover(recoveryRequest);

        } catch (Throwable th) {
            throw new MsAdRecoveryException(th);
        }

        return resOperationId;
    }

    @RemotingApiMethod(killFile = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public File createUserPasswordReport(@N String sessionUuid, @N String operationId, @N Integer clientTimeOffsetToUtc) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {

            // With no client offset, Joda's getOffset(null) takes the server zone's offset at the
            // current instant.
            if (clientTimeOffsetToUtc == null) {
                clientTimeOffsetToUtc = DatetimeUtils.getCurrentDatetime().getZone().getOffset(null);
            }
            // The offset is in milliseconds. For example, 3600000 gives a +01:00 zone and
            // -18000000 gives -05:00; an offset outside Joda's allowed range throws and is
            // wrapped.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

            // The operation must have produced an MsAdItemRecoveryResult. Any other type gives a
            // ClassCastException, and null gives a NullPointerException on getObjects; both are
            // wrapped.
            MsAdItemRecoveryResult recoveryResult = (MsAdItemRecoveryResult) itemRecoveryService.getOperationResult(sessionUuid, operationId);

            CreateRecoveredUserReportRequest request = new CreateRecoveredUserReportRequest().setSessionUuid(sessionUuid)
                    .setRecoveredPassword(recoveryResult.getObjects())
                    .setClientZone(clientZone);

            CreateRecoveredUserReportResponse response = itemRecoveryService.createUserPasswordReport(request);
            // The report file built by the service is returned as the response body.
            return response.getFile();
        } catch (Throwable t) {
            throw new MsAdRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String search(SearchRequest request) throws MsAdRecoveryException {
        // The request is checked for null first, so the getter calls on the next lines cannot fail
        // with a NullPointerException.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(request.getFilter(), "common.error.empty.value", "filter");

        String path;
        String sessionUuid;

        try {
            sessionUuid = request.getSessionUuid();

            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            // Unlike list, a null or empty converted path is passed on as it is and does not
            // become "/".
            path = RtsUtils.convertPath(request.getPath(), resolver, false);

            // keep the requested page size within 1..100
            TypedDataFilter filter = request.getFilter();
            // The caller's filter object itself is changed. For example, a count of 0, -5 or 250
            // becomes 100, while 50 is kept.
            if (filter.getCount() <= 0 || filter.getCount() > 100) {
                filter.setCount(100);
            }

            MsAdItemSearchRequest sReq = new MsAdItemSearchRequest()
                    .setFilter(filter)
                    .setPath(path)
                    .setSessionUuid(sessionUuid);

            // The service's string is returned to the caller unchanged.
            return itemRecoveryService.search(sReq);

        } catch (Throwable th) {
            throw new MsAdRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws MsAdRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            // The path stored with the search result, not a client argument, drives both the root
            // flag and the database-name lookup.
            FlrSessionListResult result = itemRecoveryService.getMsAdSearchListResult(sessionUuid, operationId);

            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            final boolean rootFolderRequest = "/".equals(result.getPath());

            String dbName = itemRecoveryService.getDbName(sessionUuid, result.getPath());

            // Search listings are always wrapped with offset 0, limit 4000 and the NORMAL filter,
            // whatever the original search asked for.
            return itemRecoveryService.wrapListResult(result, 0, 4000, FlrConstants.LIST_FILTER.NORMAL, rootFolderRequest, resolver, dbName);

        } catch (Throwable th) {
            throw new MsAdRecoveryException(th);
        }
    }
}
