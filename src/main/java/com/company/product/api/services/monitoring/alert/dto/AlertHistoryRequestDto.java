/*
 * Paging request for alert history: a DataFilter, flags for loading the total count and searching
 * by the filter, and the hypervisor type.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertHistoryRequestDto {
    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean searchByFilter;
    private ApiConstants.HvType hvType;
}
