/*
 * Item type that adds a sent timestamp; as a boxed Long it is null until the chained setter fills
 * it.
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
public class Email extends ExchangeItem {
    /** The time the message was sent, in milliseconds since the epoch. */
    private Long timestamp;
}
