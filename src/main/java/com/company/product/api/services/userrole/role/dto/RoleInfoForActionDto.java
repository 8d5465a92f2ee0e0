/*
 * A chainable bean of three Integer counts, each null until set.
 */
package com.company.product.api.services.userrole.role.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How many users, groups and roles a change of a role touches.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RoleInfoForActionDto {
    private Integer numberUsers;
    private Integer numberADGroups;
    private Integer numberRolesInTenant;
}
