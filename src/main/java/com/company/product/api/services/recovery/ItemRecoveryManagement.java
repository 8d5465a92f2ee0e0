/*
 * Declares a session based API: createSession returns an FlrCreateResultDto, and the later calls
 * take the session UUID or a request object. State, listing and operation calls pair an operation
 * id with the session UUID. Results leave the session as a java.io.File by download, by forward,
 * or by export to a share, and closeSession ends it, with a force flag. All calls declare
 * ItemRecoveryManagementException.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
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

import java.io.File;

/**
 * Remote API of ItemRecoveryFacade: file level recovery from the disks of a backup, and recovery of
 * the items of the application databases found on them.
 */
public interface ItemRecoveryManagement {

    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed Integers, so a caller may pass null; the filter and mode are
     * ApiConstants enums.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                        ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws ItemRecoveryManagementException;

    /**
     * Reads the list for an operation of the session, with the same item type as list.
     */
    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String search(SearchRequest searchRequest) throws ItemRecoveryManagementException;

    OlrGetExtendedInfoResultDto getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException;

    /**
     * Takes an operation id, not a path, so it works on an operation of the session.
     */
    void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    void forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException;

    void exportToShare(ExportRequest exportRequest) throws ItemRecoveryManagementException;

    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;
}
