/*
 * A chainable bean describing one role. The counts are Integer, so they stay null until filled.
 */
package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A role with its permissions and how many users and groups have it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RoleDetailDto {
    private Long id;
    private String name;
    private String description;
    private ApiConstants.TENANT_TYPE tenantType;
    private Boolean administrator;
    /**
     * A plain array; the Lombok getter hands back the array itself, so changing its elements
     * changes this object.
     */
    private String[] permissions;
    private String tenantUuid;
    private String tenantName;
    private Integer numberUsers;
    private Integer numberADGroups;
    private Boolean hasReferenceFromMultiTenants;
}
