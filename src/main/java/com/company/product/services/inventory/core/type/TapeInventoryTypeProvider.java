/*
 * Registers the tape types with the inventory registry when the class is initialised. This covers
 * devices, standalone and library drives, library changers and slots, cartridges, locations and
 * media pools. Each entry is tied to its model class, and the display keys are built by the base
 * provider's factory. InventoryTypeService matches the exact class before walking up superclasses.
 * So a listed class such as TapeLibraryNormalSlot keeps its own type, and an unlisted subclass
 * takes the type of its nearest listed ancestor.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;

import org.springframework.stereotype.Component;

import static com.company.product.constants.ResourceConstants.TYPE;

/**
 * Types of the tape devices, cartridges, locations and media pools. A standalone drive is a
 * TapeDrive.
 */
@Component
public class TapeInventoryTypeProvider extends AbstractInventoryTypeProvider {

    static {
        // Registration happens once, when this class is initialised. Instances built later with
        // the constructor are not added to the registry.
        InventoryTypeService.addProvider(new TapeInventoryTypeProvider());
    }

    public TapeInventoryTypeProvider() {
        // The type-class map is empty, so no tape name is counted by isDrive or the other VID
        // checks through this provider, even though the table lists drive types.
        super(CollectionUtils.arl(
                info(TYPE.TAPE_DEVICE, TapeDevice.class),
                info(TYPE.TAPE_STANDALONE_DRIVE, TapeDrive.class),
                info(TYPE.TAPE_LIBRARY, TapeLibrary.class),
                info(TYPE.TAPE_LIBRARY_CHANGER, TapeLibraryChanger.class),
                info(TYPE.TAPE_LIBRARY_DRIVE, TapeLibraryDrive.class),
                info(TYPE.TAPE_LIBRARY_SLOT, TapeLibrarySlot.class),
                info(TYPE.TAPE_LIBRARY_NORMAL_SLOT, TapeLibraryNormalSlot.class),
                info(TYPE.TAPE_LIBRARY_MAIL_SLOT, TapeLibraryMailSlot.class),
                info(TYPE.TAPE_CARTRIDGE, TapeCartridge.class),
                info(TYPE.TAPE_LOCATION, TapeLocation.class),
                info(TYPE.TAPE_MEDIA_POOL, TapeMediaPool.class)
        ), Collections.emptyMap());
    }
}
