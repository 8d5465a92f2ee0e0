/*
 * A chainable bean of module fields, passed to saveLocalizationModule, which returns a String.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a localization module, or updates the one with the identifier.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveLocalizationModuleRequest {
    private String identifier;
    private String name;
    private String description;
    private String locale;
    private String copyright;
}
