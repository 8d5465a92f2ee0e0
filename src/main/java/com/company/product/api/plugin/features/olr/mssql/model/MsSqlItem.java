package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.ToString;

/**
 * An item of a SQL Server database.
 */
@ToString(callSuper = true)
public abstract class MsSqlItem extends ApplicationItem {
}
