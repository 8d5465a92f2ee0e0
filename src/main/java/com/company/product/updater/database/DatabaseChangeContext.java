/*
 * Holds one flag, whether the tenant database being updated is the master one, for code that reads
 * the thread-local context during a changelog run.
 */
package com.company.product.updater.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tells the Liquibase custom tasks which tenant database the running changelog updates. It is set
 * in DatabaseManagementService.CHANGESET_CONTEXT for the time of one run.
 */
@Getter
@AllArgsConstructor
public class DatabaseChangeContext {

    private final boolean masterTenant;
}
