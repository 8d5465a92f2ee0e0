/*
 * Remote API for recovering items into a running machine. Each method checks its arguments outside
 * the try block, converts API values and enums to service ones, calls RtsItemRecoveryService and
 * wraps any failure. A caller first opens an agent session, then opens a virtual mount session on
 * the agent session's uuid. It then uses the session uuid and the operation ids it gets back to
 * poll status, list, search, recover files and finally close the agent session.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.RtsItemRecoveryManagement;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote API of recovery into a running machine through an agent. Every failure reaches the caller
 * as RtsItemRecoveryException.
 */
@Service
@RemotingApiAction(RtsItemRecoveryManagement.class)
public class RtsItemRecoveryFacade implements RtsItemRecoveryManagement {

    /**
     * All work is delegated to this service; the facade keeps no state of its own.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    /**
     * Holding any one of the listed recovery permissions is enough to call the method.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public OpenSessionResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException {
        // Argument checks run before the try block, so their errors reach the caller as
        // ValidationUtils throws them, without the wrapping below.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getCredential(), "common.error.empty.value", "request.credential");
        try {
            // The API request is copied into the service's own request type with the caller's user
            // session id attached. A missing application type becomes NONE, so the agent session
            // always has one.
            OpenResponse response = rtsItemRecoveryService.createAgentSession(new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setVid(request.getVid())
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setCredential(request.getCredential())
                    .setSourceWindows(request.getSourceWindows())
                    .setCreateSnapshot(request.getCreateSnapshot())
                    .setAppType(request.getAppType() == null ? FlrConstants.APP_TYPE.NONE
                            : DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType())));
            // The session uuid names the new agent session; the operation id is the one to poll
            // with getOperationStatus.
            return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public OpenSessionResultDto createVirtualMountSession(String agentSessionUuid, CreateRequestDto request) throws RtsItemRecoveryException {
        // The agent session uuid only has to be nonempty, while the target and savepoint ids must
        // pass the valid-id check.
        ValidationUtils.assertNotEmpty(agentSessionUuid, "common.error.empty.value", "agentSessionUuid");
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertValidId(request.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");
        try {
            // Unlike createAgentSession, the application type gets no NONE default here.
            OpenResponse response = rtsItemRecoveryService.createVirtualMountSession(agentSessionUuid, new VirtualMountRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                    .setId(request.getId())
                    .setSpId(request.getSpId())
                    .setAppScan(request.getAppScan())
                    .setAppType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType())));
            return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Null when the session no longer exists; reading the state keeps the session alive.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // Only an existing session has its state converted to the API enum.
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            return response.isExists()
                    ? new SessionStateDto(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState())) : null;
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        // Both the session uuid and the operation id are required, since the operation is looked
        // up within its session.
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // Reading the status, including its conversion to the API type, is done by RtsUtils.
            return RtsUtils.getOperationState(rtsItemRecoveryService, sessionUuid, operationId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Lists a path of a virtual mount session; a page of at most limit items from start.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit)
            throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // The caller's path is translated into the internal path with the session's name
            // resolver; a missing or empty result means the root.
            String convertedPath = RtsUtils.convertPath(path, rtsItemRecoveryService.getNameResolver(sessionUuid), false);
            convertedPath = convertedPath == null || convertedPath.isEmpty() ? "/" : convertedPath;
            // Filter and mode are converted from API enums. A missing mode falls back to NORMAL
            // when listing, and a missing filter falls back to NORMAL when wrapping.
            FlrConstants.LIST_FILTER filter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE mode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            // Starts the listing and returns its operation id; its result is fetched and wrapped
            // right after.
            String operationId = rtsItemRecoveryService.list(new ListPathRequest().setUuid(sessionUuid).setPath(convertedPath)
                    .setListFilter(filter).setListMode(mode == null ? FlrConstants.LIST_MODE.NORMAL : mode)
                    .setStart(start).setLimit(limit), RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE);
            // Null start and limit become 0 for wrapping. The root flag, the name resolver and the
            // database name for the listed path are passed along with the result.
            return rtsItemRecoveryService.wrapListResult(rtsItemRecoveryService.getVirtualMountListResult(sessionUuid, operationId),
                    start == null ? 0 : start, limit == null ? 0 : limit, filter == null ? FlrConstants.LIST_FILTER.NORMAL : filter,
                    "/".equals(convertedPath), rtsItemRecoveryService.getNameResolver(sessionUuid),
                    rtsItemRecoveryService.getDbName(sessionUuid, convertedPath));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public String search(SearchRequest request) throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        // The search filter is required; the path is optional and converted as in list.
        ValidationUtils.assertNotNull(request.getFilter(), "common.error.empty.value", "filter");
        try {
            // Only a null converted path becomes the root here, while list also maps an empty one
            // to the root.
            String path = RtsUtils.convertPath(request.getPath(), rtsItemRecoveryService.getNameResolver(request.getSessionUuid()), false);
            return rtsItemRecoveryService.search(request.getSessionUuid(), path == null ? "/" : path, request.getFilter());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // Wraps a result with no paging, the NORMAL filter, no root flag and no database name.
            return rtsItemRecoveryService.wrapListResult(rtsItemRecoveryService.getVirtualMountListResult(sessionUuid, operationId),
                    0, 0, FlrConstants.LIST_FILTER.NORMAL, false, rtsItemRecoveryService.getNameResolver(sessionUuid), null);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Recovering files needs the FLR permission alone, while the other methods accept any of the
     * recovery permissions.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String recoverFiles(FileRecoveryRequest request) throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        try {
            // The API request is passed to the service unchanged.
            return rtsItemRecoveryService.recoverFiles(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        try {
            rtsItemRecoveryService.removeOperation(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE"})
    public void closeAgentSession(String sessionUuid, boolean force) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            // The close is requested asynchronously, so the call may return before closing
            // finishes; force is passed through unchanged.
            CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid);
            request.setForce(force).setAsync(true);
            rtsItemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }
}
