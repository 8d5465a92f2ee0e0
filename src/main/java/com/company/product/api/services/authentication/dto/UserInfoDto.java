/*
 * Holds the session identity, with the permissions as a String array and two-factor details in
 * TwoFaInfoDto. isAdmin and isMasterAdmin are boxed and may be null, and firstLoginRelative is a
 * Long.
 */
package com.company.product.api.services.authentication.dto;

import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The logged user: identity, tenant and permissions of the session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserInfoDto {
    private Long id;
    private String name;
    private String email;
    private Boolean isAdmin;
    private Boolean isMasterAdmin;
    private String[] permissions;
    private String tid;
    private Long firstLoginRelative;
    private TwoFaInfoDto twoFaInfo;
}
