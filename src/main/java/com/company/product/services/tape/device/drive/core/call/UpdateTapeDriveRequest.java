/*
 * Marks a save request as an update; it adds no members beyond its parent.
 */
package com.company.product.services.tape.device.drive.core.call;

public class UpdateTapeDriveRequest extends SaveTapeDriveRequest {

}
