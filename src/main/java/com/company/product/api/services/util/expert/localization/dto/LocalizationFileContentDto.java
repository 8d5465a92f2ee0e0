/*
 * A chainable bean returned by getLocalizationFileContent; keys and values are read as pairs by
 * index.
 */
package com.company.product.api.services.util.expert.localization.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Keys and values of a localization file, in matching order.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LocalizationFileContentDto {
    private List<String> keys;
    private List<String> values;
}
