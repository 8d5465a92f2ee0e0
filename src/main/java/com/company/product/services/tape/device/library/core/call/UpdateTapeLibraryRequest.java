/*
 * Adds nothing to SaveTapeLibraryRequest; it only gives the update call its own type.
 */
package com.company.product.services.tape.device.library.core.call;

public class UpdateTapeLibraryRequest extends SaveTapeLibraryRequest {
}
