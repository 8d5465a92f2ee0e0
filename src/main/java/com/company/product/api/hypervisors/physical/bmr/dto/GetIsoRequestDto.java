package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request for the bootable media image of the bare metal recovery; the image is patched with this director's
 * address before it is sent.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetIsoRequestDto {
}
