/*
 * Lists, creates or updates, and removes tape locations. canRemove returns an
 * OperationCheckResponseDto so a client can check before calling remove, and createOrUpdate
 * returns the location's id.
 */
package com.company.product.api.services.tape.location;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.location.dto.TapeLocationDto;

import java.util.List;

/**
 * Remote API of TapeLocationFacade; the facade implements it.
 */
public interface TapeLocationManagement {

    List<TapeLocationDto> getLocations() throws TapeLocationManagementException;

    Long createOrUpdate(TapeLocationDto instance) throws TapeLocationManagementException;

    OperationCheckResponseDto canRemove(Long id) throws TapeLocationManagementException;

    void remove(Long id) throws TapeLocationManagementException;
}
