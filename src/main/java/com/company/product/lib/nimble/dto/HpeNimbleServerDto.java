/*
 * Host and port that the factory joins into the https base URL of the API.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where the REST API of a Nimble group listens.
 */
@Getter
@RequiredArgsConstructor
public class HpeNimbleServerDto {
    private final String host;
    private final Integer port;
}
