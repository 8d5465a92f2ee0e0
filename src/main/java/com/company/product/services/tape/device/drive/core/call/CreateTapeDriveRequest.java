/*
 * Marks a save request as a create; it adds no members beyond its parent.
 */
package com.company.product.services.tape.device.drive.core.call;

public class CreateTapeDriveRequest extends SaveTapeDriveRequest {

}
