/*
 * Declares the disk mount calls around a session named by its UUID: createSession opens it from a
 * CreateRequestDto, mountDisks takes a request, and state, operation status and prepare-disk
 * results are read by session UUID and operation id, with closeSession ending it. All calls but
 * mountDisks declare RtsItemRecoveryException, the exception shared with agent based recovery;
 * mountDisks declares none.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;

/**
 * Remote API of DiskMountRecoveryFacade: mounts the disks of a savepoint into a running machine.
 */
public interface DiskMountRecoveryManagement {

    OpenSessionResultDto createSession(CreateRequestDto request) throws RtsItemRecoveryException;

    void closeSession(String sessionUuid) throws RtsItemRecoveryException;

    void mountDisks(MountDisksRequestDto request);

    SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    PrepareDisksResponse getPrepareDiskResult(String sessionUuid, String operationId) throws RtsItemRecoveryException;
}
