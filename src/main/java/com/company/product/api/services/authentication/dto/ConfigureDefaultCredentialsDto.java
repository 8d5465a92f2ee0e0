/*
 * Carries the username and password as plain Strings, with Lombok getters and chained setters.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * First credentials of the default administrator.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConfigureDefaultCredentialsDto {
    private String username;
    private String password;
}
