/*
 * Creates, reads and updates a library through TapeLibraryDto, returning the id on create and
 * update, and lists the library's slots and drives.
 */
package com.company.product.api.services.tape.device.library;

import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDriveDto;
import com.company.product.api.services.tape.device.dto.TapeSlotDto;
import com.company.product.api.services.tape.device.library.dto.TapeLibraryDto;

import java.util.List;

/**
 * Remote API of TapeLibraryFacade; the facade implements it.
 */
public interface TapeLibraryManagement {

    Long create(TapeLibraryDto instance) throws TapeLibraryManagementException;

    TapeLibraryDto getLibrary(Long libraryId) throws TapeLibraryManagementException;

    Long update(TapeLibraryDto instance) throws TapeLibraryManagementException;

    /**
     * The slot and drive queries throw TapeDeviceManagementException, not
     * TapeLibraryManagementException, so callers must handle both types.
     */
    List<TapeSlotDto> getLibrarySlots(Long id) throws TapeDeviceManagementException;

    List<TapeDriveDto> getLibraryDrives(Long id) throws TapeDeviceManagementException;
}
