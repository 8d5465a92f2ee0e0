/*
 * Immutable bundle of six connection settings, set only through the Lombok constructor and read
 * through getters.
 */
package com.company.product.updater.database.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The database settings of userdata/config.properties, written together. An empty path means an
 * external database.
 */
@Getter
@AllArgsConstructor
public class OverwriteDatabaseSettingsRequest {

    /**
     * The generated constructor takes these strings in declaration order, so reordering the fields
     * silently swaps arguments at every caller.
     */
    private final String driverClass;
    private final String dialect;
    private final String url;
    private final String databasePath;
    private final String user;
    private final String password;
}
