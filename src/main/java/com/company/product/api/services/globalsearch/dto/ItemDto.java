/*
 * Holds one search hit, built either empty or through the six-argument constructor. Its remaining
 * fields are filled by setters that return this.
 */
package com.company.product.api.services.globalsearch.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An object found by the global search: its id and name, the category it was found in, and its
 * type, hypervisor type and sub type names. Some categories add their own info in specificInfo.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ItemDto {
    private Long id;
    private String name;
    private ApiConstants.GLOBAL_SEARCH_CATEGORY category;
    private String type;
    private String hvType;
    private String subType;
    private String uuid;
    private Object specificInfo;

    /**
     * Sets everything but uuid and specificInfo, which stay null until their setters run. A
     * subclass that needs uuid calls setUuid after super.
     */
    public ItemDto(Long id, String name, ApiConstants.GLOBAL_SEARCH_CATEGORY category, String type, String hvType, String subType) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.type = type;
        this.hvType = hvType;
        this.subType = subType;
    }
}
