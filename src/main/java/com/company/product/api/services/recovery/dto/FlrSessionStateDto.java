/*
 * A bean with chained setters. Its state type is an enum declared in ApiConstants.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of a recovery session: whether it still exists, its state and its last download.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FlrSessionStateDto {
    /**
     * This and activeDownloads are primitives, so each reads false unless it is set to true.
     */
    private boolean exists;
    private ApiConstants.RECOVERY_SESSION_STATE state;
    private String lastDownloadOperationId;
    private boolean activeDownloads;
}
