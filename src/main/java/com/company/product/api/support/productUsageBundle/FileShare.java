/*
 * Capacity of one inventoried file share, a long that reads 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file share in the inventory, capacity in GiB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileShare {
    private long capacity;
}
