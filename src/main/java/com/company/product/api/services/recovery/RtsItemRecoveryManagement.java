/*
 * Declares two kinds of session: createAgentSession opens one from a CreateAgentRequest, and
 * createVirtualMountSession takes that agent session's UUID with a CreateRequestDto, so a mount
 * session needs an agent session first. Both return OpenSessionResultDto, and later calls use the
 * session UUID, adding an operation id for status, list results and remove. closeAgentSession
 * takes a force flag. Every call declares RtsItemRecoveryException.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;

/**
 * Remote API of RtsItemRecoveryFacade: recovery into a running machine. An agent session connects
 * an agent to the machine, a virtual mount session mounts the disks of a savepoint into it; the
 * mounted files are then browsed and recovered there, or handed to the application recoveries.
 */
public interface RtsItemRecoveryManagement {

    OpenSessionResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException;

    /**
     * The agent session UUID comes first, then the savepoint request.
     */
    OpenSessionResultDto createVirtualMountSession(String agentSessionUuid, CreateRequestDto request) throws RtsItemRecoveryException;

    SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    /**
     * Same list parameters as the file level recovery listing; start and limit are boxed and may
     * be null.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                        ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    String search(SearchRequest request) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    /**
     * Returns a String, like search here and SqlRecoveryManagement.startSqlRecovery.
     */
    String recoverFiles(FileRecoveryRequest request) throws RtsItemRecoveryException;

    void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    void closeAgentSession(String sessionUuid, boolean force) throws RtsItemRecoveryException;
}
