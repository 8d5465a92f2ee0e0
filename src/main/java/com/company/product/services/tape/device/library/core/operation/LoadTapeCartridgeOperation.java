/*
 * Loads a cartridge into the drive with the requested index of the library it is assigned to. It
 * checks in order: the drive exists, the cartridge is not already in it, the drive is empty, and
 * the cartridge sits in a slot. Then it moves the cartridge from the slot to the drive.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Loads a cartridge from its slot into the drive with the requested index.
 */
@Component("LoadTapeCartridgeOperation")
public class LoadTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(LoadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        // The drive is matched by library, by the desired-value flag and by index; a missing
        // library leaves drive null and gives the same not-found error.
        TapeLibraryDrive drive = library == null ? null : gr.getSingleByAttribute(TapeLibraryDrive.class, null,
                TapeLibraryDrive.LIBRARY_FIELD, library, TapeLibraryDrive.DESIRED_FIELD, request.isDesiredValue(),
                TapeLibraryDrive.INDEX_FIELD, request.getToDriveIndex());
        if (drive == null) {
            throw new TapeLibraryServiceException(Lang.get("services.tape.library.drive.not.found", request.getToDriveIndex()));
        }
        TapeLibraryDrive current = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        // Drives are compared by id, so a cartridge already in the target drive returns without
        // any move.
        if (current != null && Objects.equals(current.getId(), drive.getId())) {
            return;
        }
        // A target drive holding another cartridge is refused rather than unloaded.
        if (tapeCartridgeService.getInsertedCartridgeInDrive(drive) != null) {
            throw new TapeLibraryServiceException(new TapeLibraryDriveBusyException(Lang.get("services.tape.reason.drive.full")));
        }
        TapeLibrarySlot slot = cartridge.getLibrarySlot();
        // A cartridge with no slot, for example one that sits in a different drive, cannot be
        // loaded here.
        if (slot == null) {
            throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.not.in.slot", cartridge.getName()));
        }
        moveCartridge(library, cartridge, slot, drive, true, request);
    }
}
