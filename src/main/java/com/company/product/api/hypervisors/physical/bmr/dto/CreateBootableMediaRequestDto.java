package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request to write the bootable media of the bare metal recovery to a drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateBootableMediaRequestDto {
}
