/*
 * A chainable bean of one user's two-factor state, nested in UserDto as twoFaInfo. Its method type
 * and email status use enums from ApiConstants.
 */
package com.company.product.api.services.userrole.twofa.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Two-factor authentication settings of a user.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TwoFaInfoDto {
    private Long id;
    private String name;
    private ApiConstants.USER_TYPE userType;
    private String email;
    private String alternativeEmail;
    private Boolean enabled;
    private Boolean configured;
    private ApiConstants.TWO_FA_METHOD_TYPE methodType;
    private ApiConstants.TWO_FA_EMAIL_STATUS emailStatus;
    private Boolean canSkipTwoFaConfiguration;
}
