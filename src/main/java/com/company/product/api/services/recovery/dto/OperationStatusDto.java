/*
 * A bean with chained setters. The state is an enum of ApiConstants, and the reason and its hint
 * are free text.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of one operation of a recovery session: progress and found count as the plugin reports them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OperationStatusDto {
    private String id;
    private ApiConstants.RECOVERY_OPERATION_STATE state;
    private String reason;
    private String reasonHint;
    /**
     * Progress and found are primitive ints, so both read 0 when not set.
     */
    private int progress;
    private int found;
}
