/*
 * Holds an ordered list of name and value pairs as nested beans, each with chained setters.
 */
package com.company.product.api.services.recovery.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * All the properties of an application item, as name and value pairs in the plugin's order.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OlrExtendedInfoDto {
    /**
     * Starts empty, so an item with no properties yields an empty list rather than null.
     */
    private List<PropertyDto> properties = new ArrayList<>();

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class PropertyDto {
        private String name;
        private String value;
    }
}
