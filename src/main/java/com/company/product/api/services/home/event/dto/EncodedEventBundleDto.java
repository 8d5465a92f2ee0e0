/*
 * Holds the bundle contents and key as Strings next to a uuid, all null until set by chained
 * setters.
 */
package com.company.product.api.services.home.event.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An encrypted event bundle with the key it is encrypted with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EncodedEventBundleDto {
    private String uuid;
    private String bundleFileContents;
    private String key;
}
