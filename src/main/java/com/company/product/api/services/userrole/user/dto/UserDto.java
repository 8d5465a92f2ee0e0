/*
 * A chainable bean for one user, combining identity, role and tenant names, a group name and a
 * nested TwoFaInfoDto. The Boolean fields are boxed, so each may be null as well as true or false.
 */
package com.company.product.api.services.userrole.user.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A user as the user management page sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserDto {
    private Long id;
    private String username;
    private String name;
    private ApiConstants.USER_TYPE userType;
    private String description;
    private String email;
    private Boolean administrator;
    private Boolean disabled;
    private Boolean disabledCheck;
    private Long roleId;
    private String roleName;
    private String tenantUuid;
    private String tenantName;
    private String adGroupName;
    private TwoFaInfoDto twoFaInfo;
}
