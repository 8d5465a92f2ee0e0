/*
 * A chainable bean passed to setLocalizationFileContent; keys and values are read as pairs by
 * index, so entry i of keys goes with entry i of values.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * New keys and values of a localization file of a module, in matching order.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetLocalizationFileContentRequest {
    private String identifier;
    private String path;
    private List<String> keys;
    private List<String> values;
}
