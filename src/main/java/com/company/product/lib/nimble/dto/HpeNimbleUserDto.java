/*
 * Username and password that the authentication interceptor posts to the tokens endpoint to log
 * in.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The account the REST API is used with.
 */
@Getter
@RequiredArgsConstructor
public class HpeNimbleUserDto {
    private final String username;
    private final String password;
}
