/*
 * Holds a library drive's index and busy flag; the flag is read through isBusy, and the index is
 * boxed and may be null.
 */
package com.company.product.api.services.tape.device.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A drive of a library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeDriveDto {
    private Integer driveIndex;
    private boolean busy;
}
