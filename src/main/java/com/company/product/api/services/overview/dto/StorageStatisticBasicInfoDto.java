/*
 * Storage figures as BigInteger, so values beyond the long range still fit; each is null until
 * set.
 */
package com.company.product.api.services.overview.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StorageStatisticBasicInfoDto {
    private BigInteger allocated;
    private BigInteger consumed;
    private BigInteger freeSpace;
    private BigInteger size;
}
