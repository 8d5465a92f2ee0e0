/*
 * Size of one inventoried database, a long that reads 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Oracle database in the inventory, size in MiB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleDatabase {
    private long oracleDbSize;
}
