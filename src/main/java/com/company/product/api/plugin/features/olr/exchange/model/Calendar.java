/*
 * Item type that adds an optional start time, kept as a boxed Long so it can stay null, which a
 * primitive long could not.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class Calendar extends ExchangeItem {
    /** The start of the appointment, in milliseconds since the epoch. */
    private Long start;
}
