/*
 * Request for the dates a picker may offer for one source vid, hypervisor type and counter type,
 * with the range bounds held as Long values.
 */
package com.company.product.api.services.monitoring.common.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectValidDatesRequestDto {
    private Long fromDate;
    private Long toDate;
    private String vid;
    private ApiConstants.HvType hvType;
    private String counterType;
}
