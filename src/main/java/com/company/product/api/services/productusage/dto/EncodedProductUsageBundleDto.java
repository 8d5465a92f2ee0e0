/*
 * Carries the encoded bundle contents and the key for it as two Strings, set through chainable
 * setters.
 */
package com.company.product.api.services.productusage.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An encrypted product usage bundle with the key it is encrypted with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EncodedProductUsageBundleDto {
    private String bundleFileContents;
    private String key;
}
