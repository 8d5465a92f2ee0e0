/*
 * Abstract base for save requests on tape libraries; it adds the physical changer details to the
 * parent device save request.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;

public abstract class SaveTapeLibraryRequest extends SaveTapeDeviceRequest {
    /**
     * Changer details for the library; null until set.
     */
    private PhysicalTapeLibraryChangerInfoDto changer;

    public PhysicalTapeLibraryChangerInfoDto getChanger() {
        return changer;
    }

    public SaveTapeLibraryRequest setChanger(PhysicalTapeLibraryChangerInfoDto changer) {
        this.changer = changer;
        return this;
    }

    /**
     * Output such as "\nSaveTapeLibraryRequest{\n changer=X\n}" is followed directly by the
     * parent's text.
     */
    @Override
    public String toString() {
        return "\nSaveTapeLibraryRequest{" +
                "\n changer=" + changer +
                '\n' + '}' + super.toString();
    }
}
