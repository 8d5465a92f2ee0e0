package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.ToString;

/**
 * A row of a table.
 */
@ToString(callSuper = true)
public class Record extends MsSqlItem {
}
