/*
 * Plain chainable record of one network adapter; every field is a String that stays null until its
 * setter is called.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A network adapter of the machine a savepoint was taken from.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PboNic {
    private String identifier;
    private String name;
    private String privateIp;
}
