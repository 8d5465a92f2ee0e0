/*
 * A chainable bean of module identifier and file path, passed to getLocalizationFileContent.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Names a localization file of a module.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetLocalizationFileContentRequest {
    private String identifier;
    private String path;
}
