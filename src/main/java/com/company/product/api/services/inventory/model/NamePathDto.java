/*
 * Carries one object's vid with its name path and vid path as plain Strings; Lombok generates
 * getters and setters that return this, so values can be set in one chained expression.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The path of an object in the inventory tree, by names ("A > B > C") and by VIDs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NamePathDto {
    private String vid;
    private String namePath;
    private String vidPath;
}
