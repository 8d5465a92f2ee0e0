/*
 * Shared base type for several drive request classes in this package; it adds no members to its
 * parent.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

public class AbstractTapeDriveRequest extends AbstractTapeDeviceRequest {
}
