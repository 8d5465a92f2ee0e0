/*
 * Installation info built with chained setters: the version details in a nested object, plus the
 * operating system as a string.
 */
package com.company.product.api.services.configuration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Version and operating system of an installation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductInstanceInfoDto {
    private ProductVersionResponseDto productVersion;
    private String applicationOs;
}
