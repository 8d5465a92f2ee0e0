/*
 * Holds a OneDrive search result. Size is a boxed Long, so an unset size is null rather than zero.
 */
package com.company.product.api.hypervisors.office365.globalsearch.dto.item.onedrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected OneDrive: its name and used size (bytes).
 */
@Getter
@Setter
@Accessors(chain = true)
public class OneDriveInfoDto {
    private String name;
    private Long size;
}
