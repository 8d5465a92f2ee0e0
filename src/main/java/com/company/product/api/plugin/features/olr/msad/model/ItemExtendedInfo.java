/*
 * Supplies extended info as a list of name and value Property entries, stored by reference exactly
 * as the constructor receives it.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ItemExtendedInfo extends ApplicationItemExtendedInfo {
    private List<Property> properties;

    public ItemExtendedInfo(List<Property> properties) {
        this.properties = properties;
    }
}
