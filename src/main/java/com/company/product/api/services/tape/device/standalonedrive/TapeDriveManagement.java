/*
 * Creates, reads and updates a standalone drive through TapeStandaloneDriveDto. create and update
 * return a Long id, and every call throws TapeDriveManagementException.
 */
package com.company.product.api.services.tape.device.standalonedrive;

import com.company.product.api.services.tape.device.standalonedrive.dto.TapeStandaloneDriveDto;

/**
 * Remote API of TapeDriveFacade; the facade implements it.
 */
public interface TapeDriveManagement {

    Long create(TapeStandaloneDriveDto instance) throws TapeDriveManagementException;

    TapeStandaloneDriveDto getDrive(Long id) throws TapeDriveManagementException;

    Long update(TapeStandaloneDriveDto instance) throws TapeDriveManagementException;
}
