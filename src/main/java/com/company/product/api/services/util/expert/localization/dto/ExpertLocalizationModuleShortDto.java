/*
 * A chainable bean for one row of the module list; getState returns these inside
 * ExpertLocalizationStateDto. canDelete, canEdit and defaultModule are primitive flags that start
 * as false.
 */
package com.company.product.api.services.util.expert.localization.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A localization module as the list shows it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExpertLocalizationModuleShortDto {
    private String identifier;
    private String locale;
    private String name;
    private String description;
    private String copyright;
    private String version;
    private boolean canDelete;
    private boolean canEdit;
    private boolean defaultModule;
    private DateTime added;
    private DateTime updated;
}
