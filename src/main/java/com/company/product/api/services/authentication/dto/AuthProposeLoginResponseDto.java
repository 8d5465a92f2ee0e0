/*
 * Holds two Strings, one proposed login for each account kind. Either stays null if never set.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Free logins proposed for a new administrator and a new guest.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AuthProposeLoginResponseDto {
    private String admin;
    private String guest;
}
