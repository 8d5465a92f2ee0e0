/*
 * Chainable holder of the export state and a text reason for failure.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of the export bundle being made.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportStateDto {
    public enum STATE {ABSENT, RUNNING, FAILED, SUCCEEDED}

    private STATE state;
    private String failureReason;
}
