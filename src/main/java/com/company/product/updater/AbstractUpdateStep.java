/*
 * Gives update steps a no-op doUpdate and a log helper that writes to standard output, prefixed
 * with the simple name of the concrete step class, e.g. "SomeStep: done".
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

/**
 * Base of the update steps. A step that only links two versions keeps the empty doUpdate.
 */
public abstract class AbstractUpdateStep implements UpdateStep {

    @Override
    public void doUpdate(DatabaseManagementService databaseManagementService) {
    }

    protected void log(String text) {
        System.out.println(getClass().getSimpleName() + ": " + text);
    }
}
