/*
 * Groups a tenant UUID with a list of user DTOs for a batch create-or-update; the list is stored
 * by reference, so later changes by the caller show through the getter.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.api.services.userrole.user.dto.UserDto;

import java.util.List;

public class CreateOrUpdateUsersRequest {
    private String tenantUuid;
    private List<UserDto> userDtos;

    public String getTenantUuid() {
        return tenantUuid;
    }

    public CreateOrUpdateUsersRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public List<UserDto> getUserDtos() {
        return userDtos;
    }

    public CreateOrUpdateUsersRequest setUserDtos(List<UserDto> userDtos) {
        this.userDtos = userDtos;
        return this;
    }
}
