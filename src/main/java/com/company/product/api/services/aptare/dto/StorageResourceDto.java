/*
 * capacity and freeSpace are primitive longs, so an unset value reads 0 rather than null. vid,
 * name, type and tenantId are Strings.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup repository, with its space.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageResourceDto {
    private String vid;
    private String name;
    private String type;
    private long capacity;
    private long freeSpace;
    private String tenantId;
}
