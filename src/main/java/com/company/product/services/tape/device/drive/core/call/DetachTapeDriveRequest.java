/*
 * Carries the drive to detach and the reason, which is taken from StateInfo.DETACH_REASON. Both
 * fields are null until they are set. The setters return this, so the drive and the reason can be
 * set in one chained expression.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

public class DetachTapeDriveRequest extends AbstractTapeDriveRequest {

    private TapeDrive tapeDrive;
    private StateInfo.DETACH_REASON detachReason;

    public TapeDrive getTapeDrive() {
        return tapeDrive;
    }

    public DetachTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        this.tapeDrive = tapeDrive;
        return this;
    }

    public StateInfo.DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public DetachTapeDriveRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }
}
