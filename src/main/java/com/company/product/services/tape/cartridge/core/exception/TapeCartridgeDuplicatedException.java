/*
 * Reports a duplicate between two tape cartridge containers, recording whether the clash was on
 * UUID or on barcode together with both containers, so a handler can inspect each side. The single
 * constructor sets all three values once and only getters expose them, so they stay fixed for the
 * exception's life; none of them is checked for null.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.core.exception.TapeGenericServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;

public class TapeCartridgeDuplicatedException extends TapeGenericServiceException {
    /**
     * Names which key collided; read back through getType.
     */
    public enum TYPE{
        UUID,
        BARCODE
    };
    private TYPE type;
    private TapeCartridgeContainer firstContainer;
    private TapeCartridgeContainer secondContainer;
    
    public TapeCartridgeDuplicatedException(String message, TYPE type, TapeCartridgeContainer firstContainer, TapeCartridgeContainer secondContainer) {
        super(message);
        this.type = type;
        this.firstContainer = firstContainer;
        this.secondContainer = secondContainer;
    }

    public TYPE getType() {
        return type;
    }

    public TapeCartridgeContainer getFirstContainer() {
        return firstContainer;
    }

    public TapeCartridgeContainer getSecondContainer() {
        return secondContainer;
    }
    
    
}
