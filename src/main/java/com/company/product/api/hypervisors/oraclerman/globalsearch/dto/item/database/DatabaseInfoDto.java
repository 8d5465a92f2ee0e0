/*
 * Holds an Oracle database search result as a bean with chained setters. The version is kept as
 * free text and is not parsed, and an unset size stays null.
 */
package com.company.product.api.hypervisors.oraclerman.globalsearch.dto.item.database;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected Oracle database: its host, name, version and size (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class DatabaseInfoDto {
    private String hostName;
    private String name;
    private String version;
    private Long size;
}
