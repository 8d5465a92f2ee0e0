/*
 * Holds basic account fields, with boxed Boolean flags that can be null and a type from
 * ApiConstants.USER_TYPE. No password value is carried, only hasPassword.
 */
package com.company.product.api.services.authentication.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A user as the login pages see it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserDto {
    private Long id;
    private String login;
    private String email;
    private String description;
    private Boolean hasPassword;
    private Boolean hasRole;
    private Boolean enabled;
    private ApiConstants.USER_TYPE type;
}
