/*
 * Declares the single action an update step runs, given the database service of the updater.
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

/**
 * One step of the product update chain. Implementations carry an UpdateStepDefinition and need a
 * public no-argument constructor.
 */
public interface UpdateStep {

    void doUpdate(DatabaseManagementService databaseManagementService);
}
