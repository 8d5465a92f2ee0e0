/*
 * Describes a library slot by id and index, with a busy flag read through isBusy and its
 * TAPE_SLOT_TYPE.
 */
package com.company.product.api.services.tape.device.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A slot of a library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeSlotDto {
    private Long id;
    private Integer slotIndex;
    private boolean busy;
    private ApiConstants.TAPE_SLOT_TYPE slotType;
}
