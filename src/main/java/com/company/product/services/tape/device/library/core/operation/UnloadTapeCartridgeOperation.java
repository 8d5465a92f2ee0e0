/*
 * Unloads a tape cartridge from the drive that holds it and puts it into a library slot. run finds
 * the drive and library for the cartridge and chooses the target slot. moveCartridge from the base
 * operation then does the physical move. The target slot is the one in the request if given,
 * otherwise the one getFreeSlot picks.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Component;

/**
 * Unloads a cartridge from its drive into the requested slot, else back into the slot it came
 * from when that is free, else into the free normal slot with the lowest index.
 */
@Component("UnloadTapeCartridgeOperation")
public class UnloadTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(UnloadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // Reattached so the lookups and the move below work on a managed instance, not the
        // detached one the request carries.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        // A cartridge that sits in no drive has nothing to unload, so the call ends quietly
        // instead of failing.
        if (drive == null) {
            return;
        }
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        // A requested slot is used as given, without checking here that it is empty. Only a
        // request with no slot goes through getFreeSlot.
        TapeLibrarySlot slot = request.getToSlot() != null ? gr.reattach(request.getToSlot()) : getFreeSlot(library, cartridge);
        if (slot == null) {
            // Reached only when no slot was requested and the library has no empty slot.
            throw new TapeLibraryServiceException(new TapeLibrarySlotsBusyException(Lang.get("services.tape.move.tape.cartridge.no.free.slot.reason")));
        }
        moveCartridge(library, cartridge, slot, drive, false, request);
    }

    private TapeLibrarySlot getFreeSlot(TapeLibrary library, TapeCartridge cartridge) {
        // All later choices are made from this list, so a previous slot that is now occupied is
        // never returned.
        List<TapeLibrarySlot> emptySlots = tapeLibraryService.getEmptySlots(library, false);
        // Unproxied because a Hibernate proxy of the previous container would fail the instanceof
        // test below even when it is a slot.
        Object previous = cartridge.getPreviousContainerVid() == null ? null : Hibernate.unproxy(InventoryUtils.get(gr, cartridge.getPreviousContainerVid()));
        if (previous instanceof TapeLibrarySlot && emptySlots.contains(previous)) {
            return (TapeLibrarySlot) previous;
        }
        // Lowest index wins; empty slots with indexes 7, 3 and 12 give slot 3. An empty list gives
        // null, which run turns into the busy exception.
        return emptySlots.stream().min((first, second) -> first.getIndex().compareTo(second.getIndex())).orElse(null);
    }
}
