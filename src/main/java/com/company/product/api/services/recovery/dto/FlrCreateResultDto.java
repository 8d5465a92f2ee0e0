/*
 * Two string identifiers with chained setters and only the default constructor.
 */
package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new recovery session and the operation that opens it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FlrCreateResultDto {
    private String sessionUuid;
    private String operationId;
}
