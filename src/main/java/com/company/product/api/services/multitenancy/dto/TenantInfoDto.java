/*
 * Groups the tenant's identity, the inventory tree assigned to it and an array of backup
 * repositories into one object. The editor saves all three together.
 */
package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tenant as the tenant editor saves it: the tenant, its inventory and its repositories.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TenantInfoDto {
    /**
     * The tenant itself; the id is null for a tenant being created.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class TenantDto {
        private Long id;
        private String uuid;
        private String name;
    }

    private TenantDto tenant;
    private TenantInventoryDto tenantInventory;
    /**
     * A plain array of repositories, so its order is kept exactly as the editor sends it.
     */
    private BackupRepositoryDto[] repositories;
}
