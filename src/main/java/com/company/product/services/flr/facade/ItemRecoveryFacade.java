/*
 * Exposes file level recovery to remote callers. Every method is a remoting action secured by the
 * run permission; it passes its arguments unchanged to ItemRecoveryService and returns the answer
 * as is. Any Throwable from the service, errors included, is wrapped in
 * ItemRecoveryManagementException, so callers see one checked type. A session is made by
 * createSession, addressed by its uuid in the later calls and ended by closeSession.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagement;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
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
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote API of file level recovery. Every failure reaches the caller as
 * ItemRecoveryManagementException.
 */
@Service
@RemotingApiAction(ItemRecoveryManagement.class)
public class ItemRecoveryFacade implements ItemRecoveryManagement {

    /**
     * The single collaborator: the facade adds checks and exception wrapping, and the service does
     * the work.
     */
    @Autowired
    private ItemRecoveryService itemRecoveryService;

    /**
     * Only session creation checks the licence property; the later calls on an existing session
     * need just the permission.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, value = true)
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException {
        // The request, its id and its spId are checked before the service is called, so an empty
        // request or an invalid id never reaches it.
        ValidationUtils.assertNotNull(createRequestDto, "common.error.empty.value", "request");
        ValidationUtils.assertValidId(createRequestDto.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(createRequestDto.getSpId(), "common.error.valid.id", "request.spId");
        try {
            return itemRecoveryService.createSession(createRequestDto);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Buffering is turned off for this remoting method, unlike all the others here.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_RUN_FLR")
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.getState(sessionUuid);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.getOperationStatus(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit)
            throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.list(sessionUuid, path, listFilter, listMode, start, limit);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Takes an operationId besides the session uuid and returns the listing in the same DTO shape
     * as list.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.getListResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The string the service returns is handed back unchanged.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.search(searchRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Looks up the extended info of the item at a path of the given session.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public OlrGetExtendedInfoResultDto getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.getExtendedInfo(sessionUuid, path);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        try {
            itemRecoveryService.remove(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Returns the File from the service; only this method sets skipResponseWrite and killFile on
     * its remoting annotation.
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_FLR")
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        try {
            return itemRecoveryService.download(downloadRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * forward and exportToShare return nothing, so success is the absence of an exception.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException {
        try {
            itemRecoveryService.forward(forwardRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void exportToShare(ExportRequest exportRequest) throws ItemRecoveryManagementException {
        try {
            itemRecoveryService.exportToShare(exportRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The force flag is passed through unchanged.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        try {
            itemRecoveryService.closeSession(sessionUuid, force);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }
}
