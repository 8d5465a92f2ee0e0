/*
 * Contract for a cartridge holder inside a tape library. It extends TapeCartridgeContainer with
 * setting the inserted cartridge, an index, and the owning library.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;

public interface TapeLibraryCartridgeContainer
        extends TapeCartridgeContainer {

    void setInsertedCartridge(TapeCartridge tapeCartridge);


    Integer getIndex();


    TapeLibrary getLibrary();

}
