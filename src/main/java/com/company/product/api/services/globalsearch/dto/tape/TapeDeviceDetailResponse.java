/*
 * Pairs a TapeDeviceDto with freeDrives and freeSlots counts. Those counts are separate ints, not
 * derived from the device DTO here, and read zero until set.
 */
package com.company.product.api.services.globalsearch.dto.tape;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TapeDeviceDetailResponse extends AbstractDetailResponse {
    private TapeDeviceDto details;
    private int freeDrives;
    private int freeSlots;
}
