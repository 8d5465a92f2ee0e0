/*
 * Item type without fields of its own, identified only by its class.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.ToString;

@ToString(callSuper = true)
public class Folder extends MsSqlItem {
}
