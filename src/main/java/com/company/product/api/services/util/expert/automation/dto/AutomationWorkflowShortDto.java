/*
 * A chainable bean of the workflow fields a list needs, with added and updated as Joda DateTime
 * values; getState returns these inside ExpertAutomationStateDto.
 */
package com.company.product.api.services.util.expert.automation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * An automation workflow as the list shows it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AutomationWorkflowShortDto {
    private Long id;
    private String name;
    private String description;
    private Boolean enabled;
    private DateTime added;
    private DateTime updated;
}
