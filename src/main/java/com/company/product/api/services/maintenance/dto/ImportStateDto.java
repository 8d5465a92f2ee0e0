/*
 * Chainable import state whose enum adds PREPARED after ABSENT, plus a failure reason and the name
 * of the uploaded file.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State of the bundle being imported, with the name of the uploaded file.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ImportStateDto {
    public enum STATE {ABSENT, PREPARED, RUNNING, FAILED, SUCCEEDED}

    private STATE state;
    private String failureReason;
    private String fileName;
}
