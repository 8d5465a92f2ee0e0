/*
 * Name and value pair of strings used in ItemExtendedInfo's property list, set by the constructor
 * and changeable through the chained setters.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class Property {
    private String name;
    private String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
