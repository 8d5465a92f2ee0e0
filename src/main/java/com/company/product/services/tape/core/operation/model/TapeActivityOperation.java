/*
 * Operation subtype that ties a running tape activity to the cartridge it works on and to its
 * kind, from scan and erase through read, write, move and clean.
 */
package com.company.product.services.tape.core.operation.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.operation.model.Operation;

public class TapeActivityOperation extends Operation {

    public enum TYPE {
        SCAN,
        ERASE,
        READ,
        WRITE,
        MOVE,
        CLEAN
    }

    private TapeCartridge tapeCartridge;
    private TYPE type;

    /**
     * Identity and progress reporting go to Operation; cartridge and type are fixed here, as the
     * class offers no setters.
     */
    public TapeActivityOperation(String uuid, String name, TapeCartridge tapeCartridge, TYPE type, ProgressListener progressListener) {
        super(uuid, name, progressListener);
        this.tapeCartridge = tapeCartridge;
        this.type = type;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public TYPE getType() {
        return type;
    }
}
