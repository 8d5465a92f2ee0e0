/*
 * Names the tenant by its uuid string and carries the inventory tree to be checked.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A tenant whose assigned inventory is checked against what still exists.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ValidateTenantInfoDto {
    private String tenantUuid;
    private TenantInventoryDto tenantInventory;
}
