/*
 * Abstract base for the create and update drive requests; it adds no members.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;

public abstract class SaveTapeDriveRequest extends SaveTapeDeviceRequest {
}
