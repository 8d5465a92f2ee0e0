/*
 * Two strings with chained setters, so the bundle contents and its key travel together.
 */
package com.company.product.api.services.registration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An encrypted registration bundle with the key it is encrypted with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EncodedCrmBundleDto {
    private String bundleFileContents;
    private String key;
}
