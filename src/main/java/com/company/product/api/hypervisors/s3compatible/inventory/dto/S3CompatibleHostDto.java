/*
 * Pairs a name with the endpoint URL that is passed to connect. Both are plain strings and are not
 * checked here.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An S3-compatible endpoint URL to connect to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleHostDto {
    private String name;
    private String endpoint;
}
