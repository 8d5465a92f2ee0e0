/*
 * Abstract base for the items of this package, adding an optional extended-info object on top of
 * the uuid from ApplicationItem.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item of an Exchange database.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public abstract class ExchangeItem extends ApplicationItem {
    /**
     * Null until set, because the class declares no constructor that fills it.
     */
    private ApplicationItemExtendedInfo info;
}
