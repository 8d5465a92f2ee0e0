/*
 * Carries the drive to attach and a flag saying whether the drive is filled in from its desired
 * values. The flag is false until it is set. Both setters return this, so the two values can be
 * set in one chained expression.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.device.drive.core.model.TapeDrive;

public class AttachTapeDriveRequest extends AbstractTapeDriveRequest {

    private TapeDrive tapeDrive;
    /**
     * Defaults to false, so a request built without calling setUseDesiredValues does not ask for
     * desired values.
     */
    private boolean useDesiredValues;

    public TapeDrive getTapeDrive() {
        return tapeDrive;
    }

    public AttachTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        this.tapeDrive = tapeDrive;
        return this;
    }

    /**
     * @return true if tapeDrive should be filled in from its desired state
     */
    public boolean isUseDesiredValues() {
        return useDesiredValues;
    }

    public AttachTapeDriveRequest setUseDesiredValues(boolean useDesiredValues) {
        this.useDesiredValues = useDesiredValues;
        return this;
    }
}
