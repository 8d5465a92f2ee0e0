/*
 * Search hit that adds a vid to what ItemDto holds, with chained setters.
 */
package com.company.product.api.services.globalsearch.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalSearchItemDto extends ItemDto {
    private String vid;
}
