/*
 * Wraps a TenantInfoDto together with a primitive remoteTenant flag, which is false unless set,
 * marking whether the tenant is a remote one.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Saves a tenant from the tenant editor.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveTenantInfoRequest {
    private TenantInfoDto tenantInfoDto;
    private boolean remoteTenant;
}
