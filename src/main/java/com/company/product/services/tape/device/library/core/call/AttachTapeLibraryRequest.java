/*
 * Request to attach a tape library, with a choice between its current and desired values.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.library.core.model.TapeLibrary;

public class AttachTapeLibraryRequest extends AbstractTapeLibraryRequest {

    private TapeLibrary tapeLibrary;
    /**
     * False by default, so unless it is set the library's current values are used.
     */
    private boolean useDesiredValues;

    public TapeLibrary getTapeLibrary() {
        return tapeLibrary;
    }

    /**
     * Setters return this for chaining.
     */
    public AttachTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        this.tapeLibrary = tapeLibrary;
        return this;
    }

    public boolean isUseDesiredValues() {
        return useDesiredValues;
    }

    public AttachTapeLibraryRequest setUseDesiredValues(boolean useDesiredValues) {
        this.useDesiredValues = useDesiredValues;
        return this;
    }
}
