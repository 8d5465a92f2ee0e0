/*
 * Empty result of detach, with no fields to read.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import lombok.ToString;

@ToString
public class DetachDriveResponse {
}
