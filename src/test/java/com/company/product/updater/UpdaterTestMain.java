/*
 * Child-process entry point for ProductUpdaterTest: it prepares the settings service, builds an
 * updater and calls checkAndUpdate once. An exception that escapes main ends the JVM with a
 * nonzero exit code and its stack trace on standard error, which the test reads from err.log.
 */
package com.company.product.updater;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the updater the way Bootstrap does, in the working directory of the JVM that runs it. With
 * the argument "fail" a failing step runs before the found ones.
 */
public class UpdaterTestMain {

    /**
     * Its from version is the one the failing-step test stores before starting.
     */
    @UpdateStepDefinition(from = "10.10.0", to = "10.10.1", description = "Fails.")
    public static class FailingStep implements UpdateStep {
        @Override
        public void doUpdate(DatabaseManagementService databaseManagementService) {
            // The test looks for this message in err.log.
            throw new IllegalStateException("the step failed");
        }
    }

    public static void main(String[] args) {
        System.setProperty("h2.implicitRelativePath", "true");
        UserdataSettingsServiceImpl.setup();
        // Any argument at all, not only "fail", selects the variant with the failing step.
        ProductUpdater updater = args.length == 0 ? new ProductUpdater() : new ProductUpdater() {
            @Override
            protected List<UpdateStep> findUpdateSteps(String fromVersion, String toVersion) throws DatabaseManagementServiceException {
                // Copied into an ArrayList so that add(0, …) works whatever list type the
                // superclass returns.
                List<UpdateStep> steps = new ArrayList<>(super.findUpdateSteps(fromVersion, toVersion));
                steps.add(0, new FailingStep());
                return steps;
            }
        };
        updater.checkAndUpdate();
    }
}
