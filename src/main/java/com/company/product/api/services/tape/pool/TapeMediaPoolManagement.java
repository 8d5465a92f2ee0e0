/*
 * Follows the same list, createOrUpdate, canRemove and remove pattern as TapeLocationManagement,
 * plus getTapeMediaPoolInfo for one pool by id. Both getMediaPools and getTapeMediaPoolInfo return
 * TapeMediaPoolDto, and every call throws TapeMediaPoolManagementException.
 */
package com.company.product.api.services.tape.pool;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.pool.dto.TapeMediaPoolDto;

import java.util.List;

/**
 * Remote API of TapeMediaPoolFacade; the facade implements it.
 */
public interface TapeMediaPoolManagement {

    List<TapeMediaPoolDto> getMediaPools() throws TapeMediaPoolManagementException;

    Long createOrUpdate(TapeMediaPoolDto instance) throws TapeMediaPoolManagementException;

    OperationCheckResponseDto canRemove(Long id) throws TapeMediaPoolManagementException;

    void remove(Long id) throws TapeMediaPoolManagementException;

    TapeMediaPoolDto getTapeMediaPoolInfo(Long id) throws TapeMediaPoolManagementException;
}
