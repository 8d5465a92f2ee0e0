/*
 * Concrete request to create a tape library.
 */
package com.company.product.services.tape.device.library.core.call;

public class CreateTapeLibraryRequest extends SaveTapeLibraryRequest {

    /**
     * Output is the same as the parent's.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
