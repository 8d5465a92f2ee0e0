/*
 * Identifies a job by id, name, JOB_TYPE and HvType. Unlike in ItemDto, hvType here is the HvType
 * enum rather than a String.
 */
package com.company.product.api.services.globalsearch.dto.shared;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobItemDto {
    private ApiConstants.HvType hvType;
    private Long id;
    private String name;
    private ApiConstants.JOB_TYPE type;
}
