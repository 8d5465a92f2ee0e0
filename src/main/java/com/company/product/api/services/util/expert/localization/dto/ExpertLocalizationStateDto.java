/*
 * A chainable bean wrapping the list of ExpertLocalizationModuleShortDto entries that getState
 * returns.
 */
package com.company.product.api.services.util.expert.localization.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * The localization modules of the installation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExpertLocalizationStateDto {
    private List<ExpertLocalizationModuleShortDto> localizationModules;
}
