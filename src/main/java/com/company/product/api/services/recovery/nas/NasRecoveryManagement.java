/*
 * Every call names the session by uuid, either directly or in a request, and throws
 * NasRecoveryException. createSession returns the session uuid together with an operation id, and
 * getState reports whether the session still exists. list returns a page at once, whereas search
 * returns only a string. getListResult, getOperationStatus and remove each take an operation id
 * instead.
 */
package com.company.product.api.services.recovery.nas;

import com.company.product.api.constants.ApiConstants;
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

import java.io.File;

/**
 * Remote API of NasRecoveryFacade: browsing, download, forward and recovery of the files of a NAS
 * share backup.
 */
public interface NasRecoveryManagement {

    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws NasRecoveryException;

    FlrSessionStateDto getState(String sessionUuid) throws NasRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws NasRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws NasRecoveryException;

    /**
     * Start and limit are boxed Integers, so null can be passed for either.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                        ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws NasRecoveryException;

    String search(SearchRequest searchRequest) throws NasRecoveryException;

    void remove(String sessionUuid, String operationId) throws NasRecoveryException;

    /**
     * Returns nothing, unlike download, which hands back a File. A failure shows only as a
     * NasRecoveryException.
     */
    void forward(ForwardRequest forwardRequest) throws NasRecoveryException;

    File download(DownloadRequest downloadRequest) throws NasRecoveryException;

    /**
     * Also returns void, unlike recover in the Exchange and Active Directory APIs, which return a
     * string.
     */
    void recover(NasRecoveryRequest nasRecoveryRequest) throws NasRecoveryException;

    void closeSession(String sessionUuid, boolean force) throws NasRecoveryException;
}
