/*
 * Extends the search hit with a storageType. Its constructor maps onto ItemDto's and fills uuid
 * through the inherited setter, which returns ItemDto when chained.
 */
package com.company.product.api.services.globalsearch.dto.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup found by the global search, with the type of the storage it is kept on and its UUID.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectItemDto extends ItemDto {
    private String storageType;

    /**
     * Passes null as subType and fills uuid by setter, because ItemDto's constructor has no uuid
     * parameter. storageType and uuid are adjacent Strings, so swapped arguments still compile.
     */
    public BackupObjectItemDto(Long id, String name, ApiConstants.GLOBAL_SEARCH_CATEGORY category, String type, String hvType,
            String storageType, String uuid) {
        super(id, name, category, type, hvType, null);
        this.storageType = storageType;
        setUuid(uuid);
    }
}
