/*
 * Adds repository attributes to an inventory node. The all-args constructor takes only the eleven
 * fields declared here, in declaration order, and leaves inherited ones to setters. freeSpace,
 * capacity and backupCount are adjacent longs, so reordering them silently changes what callers
 * pass.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryNodeDto extends InventoryNodeImpl {
    private long freeSpace;
    private long capacity;
    private long backupCount;
    private String transporterVid;
    private BackupRepositoryDto.DATA_STORAGE_TYPE dataStorageType;
    private Boolean attached;
    private String state;
    private BackupRepositoryDto.TYPE repositoryType;
    private String masterTenantVid;
    private boolean immutableObjectLockSupported;
    private Boolean encryption;
}
