/*
 * Base for tape library requests that adds an optional action to take on error.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

public class AbstractTapeLibraryRequest extends AbstractTapeDeviceRequest {

    /**
     * Null until it is set.
     */
    private ErrorInfoRequest.ACTION errorAction;

    public ErrorInfoRequest.ACTION getErrorAction() {
        return errorAction;
    }

    /**
     * Returns the base type, so any chained setter after it can only be a base-class setter.
     */
    public AbstractTapeLibraryRequest setErrorAction(ErrorInfoRequest.ACTION errorAction) {
        this.errorAction = errorAction;
        return this;
    }
}
