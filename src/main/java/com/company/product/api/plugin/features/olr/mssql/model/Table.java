/*
 * Item type whose constructor sets the inherited uuid and name through the setters.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.ToString;

@ToString(callSuper = true)
public class Table extends MsSqlItem {

    public Table(String uuid, String name) {
        setUuid(uuid);
        setName(name);
    }
}
