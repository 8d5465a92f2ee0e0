/*
 * Mutable option holder for one script run; the Lombok setters return the object so calls chain,
 * and anything not set stays null, or false for the flag.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One Liquibase run against one database. The initial changelog runs only when the empty check
 * query finds nothing; the changelog always runs. With trackUpdateChangesets the changesets count
 * into ProductUpdateState, and currentBuild tags the database after the run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunScriptsRequest {

    private DatabaseConfiguration dc;
    private boolean trackUpdateChangesets;
    private String configPath;
    private String emptyCheckQuery;
    private String currentBuild;
    private String initialDbSchemaPath;
    private String changelogDbSchemaPath;
}
