/*
 * Every method names the agent session by uuid, either directly or inside a request, and throws
 * MsAdRecoveryException. Several calls return a string and have companions that take an operation
 * id. search pairs with getListResult, and getExtendedInfo with getExtendedInfoResult.
 * getOperationStatus and remove act on any such operation.
 */
package com.company.product.api.services.recovery.msad;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.ListInstancesDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;

import java.io.File;

/**
 * Remote API of MsAdRecoveryFacade: recovery of Active Directory objects through an agent session.
 */
public interface MsAdRecoveryManagement {

    ListInstancesDto listMsadInstances(String sessionUuid) throws MsAdRecoveryException;

    /**
     * Start and limit are boxed, so a caller may pass null for either. Paging is read back through
     * the start, total and hasMore fields of the returned page.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                        ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws MsAdRecoveryException;

    String getExtendedInfo(String sessionUuid, String path) throws MsAdRecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws MsAdRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws MsAdRecoveryException;

    void remove(String sessionUuid, String operationId) throws MsAdRecoveryException;

    void closeAgentSession(String sessionUuid, boolean force) throws MsAdRecoveryException;

    String recover(MsAdRecoveryRequest request) throws MsAdRecoveryException;

    /**
     * Returns a File and takes an operation id of the session, along with a boxed client offset
     * that may be null.
     */
    File createUserPasswordReport(String sessionUuid, String operationId, Integer clientTimeOffsetToUtc) throws MsAdRecoveryException;

    String search(SearchRequest request) throws MsAdRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws MsAdRecoveryException;
}
