/*
 * Carries the single drive to remove. The field stays null until it is set, and the setter returns
 * this for chaining.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.device.drive.core.model.TapeDrive;

public class RemoveTapeDriveRequest extends AbstractTapeDriveRequest {

    private TapeDrive tapeDrive;

    public TapeDrive getTapeDrive() {
        return tapeDrive;
    }

    public RemoveTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        this.tapeDrive = tapeDrive;
        return this;
    }
}
