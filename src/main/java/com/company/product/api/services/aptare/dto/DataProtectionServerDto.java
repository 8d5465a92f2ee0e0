/*
 * Four plain Strings describe the server. Lombok adds getters and chained setters, and unset
 * fields stay null.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The server of this product, as a data collector sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataProtectionServerDto {
    private String hostname;
    private String ipAddress;
    private String productName;
    private String version;
}
