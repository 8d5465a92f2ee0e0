/*
 * Most methods take a session id and throw ExchangeRecoveryException. getExtendedInfo returns a
 * string, while getExtendedInfoResult, getOperationStatus and remove take an operation id, so they
 * act on what an earlier call started.
 */
package com.company.product.api.services.recovery.exchange;

import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;

import java.io.File;
import java.util.List;

/**
 * Remote API of ExchangeRecoveryFacade: recovery of Exchange mailboxes and items through an agent
 * session.
 */
public interface ExchangeRecoveryManagement {

    String recover(ExchangeRecoveryRequest request) throws ExchangeRecoveryException;

    /**
     * Declares no checked exception, unlike the other methods, so callers need not catch one here.
     */
    void clearTempRecoveringData(String sid);

    List<FolderDto> list(String sid, String database) throws ExchangeRecoveryException;

    String getExtendedInfo(String sid, String path) throws ExchangeRecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sid, String operationId) throws ExchangeRecoveryException;

    OperationStatusDto getOperationStatus(String sid, String operationId) throws ExchangeRecoveryException;

    void remove(String sid, String operationId) throws ExchangeRecoveryException;

    /**
     * Throws the item recovery exception rather than the Exchange one, so callers must catch a
     * different type for downloads.
     */
    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;
}
