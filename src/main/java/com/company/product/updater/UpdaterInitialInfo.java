/*
 * Bundles the startup values that checkAndUpdate reads. Lombok generates a getter for each field
 * and one constructor taking all seven fields in declaration order.
 */
package com.company.product.updater;

import com.company.product.services.util.version.model.ProductVersion;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the product tells the updater before it starts: the version being started, the mode, the
 * master tenant id, the query that finds an empty database and the resource paths of the
 * Hibernate config and the two Liquibase changelogs.
 */
@Getter
@AllArgsConstructor
public class UpdaterInitialInfo {

    private final ProductVersion productVersion;
    private final boolean multitenancyModeEnabled;
    private final String masterTenantId;
    private final String emptyCheckQuery;
    private final String configPath;
    private final String initialDbSchemaPath;
    private final String changelogDbSchemaPath;
}
