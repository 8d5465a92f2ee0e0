/*
 * Item type that adds no fields and is told apart from its siblings only by its class.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.ToString;

@ToString(callSuper = true)
public class Contact extends ExchangeItem {
}
