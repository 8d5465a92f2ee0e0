/*
 * Holds a SharePoint site search result filled through chained setters. An unset size stays null
 * rather than zero.
 */
package com.company.product.api.hypervisors.office365.globalsearch.dto.item.sharepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected SharePoint site: its name and size (bytes).
 */
@Getter
@Setter
@Accessors(chain = true)
public class SharePointInfoDto {
    private String name;
    private Long size;
}
