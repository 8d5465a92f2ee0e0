/*
 * Chainable holder of one BigInteger size, so an estimate beyond the range of long still fits.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.math.BigInteger;

/**
 * Estimated size of an export bundle, in bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EstimationDto {
    private BigInteger size;
}
