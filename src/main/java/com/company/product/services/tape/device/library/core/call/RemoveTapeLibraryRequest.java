package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * Request to remove a tape library; it holds only the library.
 */
public class RemoveTapeLibraryRequest extends AbstractTapeLibraryRequest {

    /**
     * Null until set.
     */
    private TapeLibrary tapeLibrary;

    public TapeLibrary getTapeLibrary() {
        return tapeLibrary;
    }

    public RemoveTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        this.tapeLibrary = tapeLibrary;
        return this;
    }
}
