/*
 * Severity counts as boxed Longs, so each reads as null, not zero, until set.
 */
package com.company.product.api.services.event.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Numbers of undismissed alarms by severity.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventCounterHolderDto {
    private Long error;
    private Long warning;
    private Long info;
}
