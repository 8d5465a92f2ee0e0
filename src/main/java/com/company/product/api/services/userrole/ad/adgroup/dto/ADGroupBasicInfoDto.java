/*
 * A chainable bean for one row of the Active Directory group list. Every field is boxed, so any of
 * them, the three Boolean flags included, may be null.
 */
package com.company.product.api.services.userrole.ad.adgroup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Active Directory group with its role, tenant and user count.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ADGroupBasicInfoDto {
    private Long id;
    private String name;
    private Long numberUsers;
    private Long roleId;
    private String roleName;
    private Long tenantId;
    private String tenantUuid;
    private String tenantName;
    private Boolean disabled;
    private Boolean disabledAdDomain;
    private Boolean isRoleDisabledByUnsupportedLicense;
}
