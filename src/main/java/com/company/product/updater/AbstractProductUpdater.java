/*
 * Brings the databases of an installation up to the running version at startup. checkAndUpdate
 * checks the connection, waits until no other instance keeps the database alive, and checks
 * compatibility. It then chains the annotated update steps from the stored version to the current
 * one and runs them. After that it runs the Liquibase changelogs on the master database and then
 * on each existing tenant database. Subclasses supply the checks, the startup info and the
 * configuration saving through the abstract methods. ProductUpdateState carries the progress
 * across all of this and is always reset at the end.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunScriptsRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Brings the databases and files of an installation to the version being started. A fresh
 * database gets the initial changelog; an installation whose stored version is older first runs
 * the update steps from that version to this one. Then the changelog runs on the master database
 * and, in multitenant mode, on every tenant database, and the product configuration is saved.
 */
public abstract class AbstractProductUpdater {

    /**
     * The package whose UpdateStepDefinition classes form the update chain.
     */
    private static final String UPDATE_STEPS_PACKAGE = "com.company.product.updater.updates";

    /**
     * The setting name is bound as a statement parameter in readStoredVersion.
     */
    private static final String STORED_VERSION_QUERY = "select VALUE from SETTINGS where NAME = ?";
    private static final String TENANTS_QUERY = "select UUID from TENANTS";
    /**
     * Both the pause between checks in waitUntilDatabaseNotUsed and the extra wait beyond the
     * alive period.
     */
    private static final int USED_CHECK_PERIOD_SECONDS = 10;

    /**
     * Passed on to every update step, so steps reach the same settings and connections as the
     * updater.
     */
    protected final DatabaseManagementService databaseManagementService;

    public AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }

    /**
     * Any failure stops the start: a connection failure with the message the loading page looks
     * for, the others with their own.
     */
    public void checkAndUpdate() {
        try {
            // Runs before getInitialInfo and before any connection, so everything after it sees
            // the updated settings.
            updateDatabaseConfigurationIfNeeded();
            UpdaterInitialInfo info = getInitialInfo();
            // A connection failure stops the start here, before the alive and compatibility checks
            // that also need a connection.
            if (!isDatabaseConnectionValid()) {
                throw new IllegalStateException(Lang.get("services.openapi.failed.database.connection"));
            }
            waitUntilDatabaseNotUsed();
            // Runs only after the wait, so the compatibility check does not read a database that
            // another instance may still be changing.
            if (!checkCompatibleDatabase()) {
                throw new DatabaseManagementServiceException(Lang.get("updater.database.incompatible"));
            }

            String masterTid = info.getMasterTenantId();
            // Every query and changelog of the master goes through this configuration.
            DatabaseConfiguration master = databaseManagementService.getConfigurationFor(masterTid, isMasterTenant(masterTid));
            String currentVersion = info.getProductVersion().getVersion();
            String storedVersion = readStoredVersion(master, info);
            // Steps run only when a stored version exists and is lower. A null stored version
            // (empty database or no version row) or an equal one runs no steps, but the changelog
            // still runs below.
            boolean older = storedVersion != null && VersionComparator.compare(storedVersion, currentVersion, 3) < 0;

            // Example: stored 6.2.0 and current 7.0.0 give the chain found by findUpdateSteps;
            // stored 7.0.0 gives an empty list.
            List<UpdateStep> steps = older ? findUpdateSteps(storedVersion, currentVersion) : Collections.emptyList();
            // Planning the step count first makes isUpdateInProgress true whenever there are
            // steps. runLiquibaseScripts then adds its changesets to this plan instead of owning
            // and resetting the progress itself.
            ProductUpdateState.plan(steps.size());
            for (UpdateStep step : steps) {
                // Never null, because findUpdateSteps only instantiates classes the scanner found
                // by this annotation.
                UpdateStepDefinition definition = step.getClass().getAnnotation(UpdateStepDefinition.class);
                logl7(Lang.get("updater.step.run", definition.from(), definition.to(), definition.description()));
                step.doUpdate(databaseManagementService);
                // Counted only after doUpdate returns, so a failing step leaves performed below
                // planned until the reset in finally.
                ProductUpdateState.performed();
            }

            // The master runs first because the tenant list is read from its tables.
            runScripts(master, info);
            if (info.isMultitenancyModeEnabled()) {
                // Tenant ids come from the master database, which the changelog has just updated.
                for (String tid : readTenantIds(master, info)) {
                    DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, isMasterTenant(tid));
                    // A tenant whose database does not exist yet is skipped, since creating it is
                    // not part of this loop.
                    if (dc.isDatabaseExists()) {
                        runScripts(dc, info);
                    }
                }
            }

            // setProductUpdated runs only after the configuration is saved, and only when steps
            // were due; it receives the version updated from.
            saveProductConfiguration();
            if (older) {
                setProductUpdated(true, storedVersion);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions keep their type and message.
            throw e;
        } catch (Exception e) {
            // Checked exceptions are wrapped so that callers only see unchecked ones, with the
            // original message kept.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the loading page never keeps showing a
            // finished or failed update as running.
            ProductUpdateState.reset();
        }
    }

    /**
     * Another instance marks the database alive every few seconds. The mark of one that stopped
     * expires after PlatformConstants.DB_ALIVE_IN_SECONDS, so the check is repeated that long.
     */
    private void waitUntilDatabaseNotUsed() throws DatabaseManagementServiceException, InterruptedException {
        // The product with 1000L is computed in long, so large second counts cannot overflow int.
        // The deadline lies one extra check period beyond the alive period, so at least one check
        // follows the time by which a stopped instance's mark must have expired.
        long deadline = System.currentTimeMillis() + (PlatformConstants.DB_ALIVE_IN_SECONDS + USED_CHECK_PERIOD_SECONDS) * 1000L;
        // checkDatabaseBeingUsed returns true once the database is free, so the loop waits while
        // it returns false.
        while (!checkDatabaseBeingUsed()) {
            // The deadline is checked only after a failed check, so a free database never waits,
            // and the last check before giving up may fall just past the deadline.
            if (System.currentTimeMillis() > deadline) {
                throw new DatabaseManagementServiceException(Lang.get("updater.database.used"));
            }
            logl7(Lang.get("updater.database.used.wait", USED_CHECK_PERIOD_SECONDS));
            Thread.sleep(USED_CHECK_PERIOD_SECONDS * 1000L);
        }
    }

    /**
     * The steps from fromVersion up to toVersion, in the order they run. Where the chain forks,
     * the branch that gets furthest is taken; where no step leads on from a version, the chain
     * goes on at the next version a step starts from.
     */
    protected List<UpdateStep> findUpdateSteps(String fromVersion, String toVersion) throws DatabaseManagementServiceException {
        // Every class in UPDATE_STEPS_PACKAGE that carries UpdateStepDefinition is scanned on each
        // call; the scanner is created without default filters, so only the annotation filter
        // selects classes.
        List<Class<?>> all = new ArrayList<>();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(UpdateStepDefinition.class));
        try {
            for (BeanDefinition definition : scanner.findCandidateComponents(UPDATE_STEPS_PACKAGE)) {
                all.add(Class.forName(definition.getBeanClassName()));
            }

            List<UpdateStep> steps = new ArrayList<>();
            String version = fromVersion;
            // Example: from 6.0.0 to 7.1.0 with steps A 6.0.0→6.2.0, B 6.2.0→7.0.0 and C
            // 6.0.0→7.0.0. findChain picks [C], which ends at 7.0.0 like [A, B] but is shorter. No
            // step starts after 7.0.0 and before 7.1.0, so the loop stops there.
            while (VersionComparator.compare(version, toVersion, 3) < 0) {
                List<Class<?>> chain = findChain(version, toVersion, all);
                // No step leads on from this version: the search jumps to the lowest step start
                // that lies above it and below toVersion.
                if (chain.isEmpty()) {
                    String current = version;
                    String next = all.stream()
                            .map(c -> definition(c).from())
                            .filter(from -> VersionComparator.compare(from, current, 3) > 0 && VersionComparator.compare(from, toVersion, 3) < 0)
                            .min((a, b) -> VersionComparator.compare(a, b, 3))
                            .orElse(null);
                    // No later step exists, so the list ends short of toVersion and the rest is
                    // left to the changelog.
                    if (next == null) {
                        break;
                    }
                    version = next;
                    continue;
                }
                for (Class<?> step : chain) {
                    // Each step needs an accessible no-argument constructor; a failing one becomes
                    // a DatabaseManagementServiceException.
                    steps.add((UpdateStep) step.getDeclaredConstructor().newInstance());
                }
                // The last step of a non-empty chain ends above version, so each pass advances and
                // the loop ends.
                version = definition(chain.get(chain.size() - 1)).to();
            }
            return steps;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * The chain of steps from version that ends nearest to target, the shorter one of equal ends.
     */
    private List<Class<?>> findChain(String version, String target, List<Class<?>> all) {
        // An empty result means no usable step starts at version.
        List<Class<?>> best = Collections.emptyList();
        for (Class<?> step : all) {
            UpdateStepDefinition definition = definition(step);
            // Only steps that start exactly at version, lead forward and do not pass target
            // qualify. Requiring to above version is what keeps the recursion from looping.
            if (VersionComparator.compare(definition.from(), version, 3) != 0
                    || VersionComparator.compare(definition.to(), version, 3) <= 0
                    || VersionComparator.compare(definition.to(), target, 3) > 0) {
                continue;
            }
            List<Class<?>> chain = new ArrayList<>();
            chain.add(step);
            // The chain is extended depth-first from the step's end version, so every branch of a
            // fork is explored in full.
            chain.addAll(findChain(definition.to(), target, all));
            // The first candidate is taken as is; later ones must beat it.
            if (best.isEmpty()) {
                best = chain;
                continue;
            }
            int compared = VersionComparator.compare(definition(chain.get(chain.size() - 1)).to(), definition(best.get(best.size() - 1)).to(), 3);
            // A later end wins; at equal ends the chain with fewer steps wins, and a tie keeps the
            // chain found first in scan order.
            if (compared > 0 || (compared == 0 && chain.size() < best.size())) {
                best = chain;
            }
        }
        return best;
    }

    /**
     * Returns null for a class without the annotation; only annotated classes are passed in here.
     */
    private static UpdateStepDefinition definition(Class<?> step) {
        return step.getAnnotation(UpdateStepDefinition.class);
    }

    /**
     * Null for an empty database, and for one that holds no version, which runs no steps.
     */
    private String readStoredVersion(DatabaseConfiguration dc, UpdaterInitialInfo info) throws DatabaseManagementServiceException {
        // A one-element array lets the lambda hand its result out, since it cannot assign a local
        // variable.
        String[] version = new String[1];
        databaseManagementService.runCustomUpdate(dc, null, info.getConfigPath(), connection -> {
            try (Statement statement = connection.createStatement(); ResultSet tables = statement.executeQuery(info.getEmptyCheckQuery())) {
                // The empty check runs first: on an empty database the settings query is never run
                // and null is returned.
                if (!tables.next()) {
                    return;
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(STORED_VERSION_QUERY)) {
                // The version is stored as a SETTINGS row under this name.
                statement.setString(1, "system.product.version");
                try (ResultSet rs = statement.executeQuery()) {
                    // A missing row yields null, and the log line below records that no version is
                    // known.
                    version[0] = rs.next() ? rs.getString(1) : null;
                }
            }
            if (version[0] == null) {
                logl7(Lang.get("updater.version.unknown"));
            }
        });
        return version[0];
    }

    private List<String> readTenantIds(DatabaseConfiguration dc, UpdaterInitialInfo info) throws DatabaseManagementServiceException {
        // Filled inside the callback and returned only after the connection is closed.
        List<String> tids = new ArrayList<>();
        // No name is passed, so runCustomUpdate logs nothing for this read.
        databaseManagementService.runCustomUpdate(dc, null, info.getConfigPath(), connection -> {
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(TENANTS_QUERY)) {
                while (rs.next()) {
                    tids.add(rs.getString(1));
                }
            }
        });
        return tids;
    }

    /**
     * Tracking changesets adds their count to the progress the loading page shows; the build is
     * passed as the tag applied when changesets ran.
     */
    private void runScripts(DatabaseConfiguration dc, UpdaterInitialInfo info) throws DatabaseManagementServiceException {
        databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(true)
                .setConfigPath(info.getConfigPath())
                .setEmptyCheckQuery(info.getEmptyCheckQuery())
                .setCurrentBuild(info.getProductVersion().getBuild())
                .setInitialDbSchemaPath(info.getInitialDbSchemaPath())
                .setChangelogDbSchemaPath(info.getChangelogDbSchemaPath()));
    }

    /**
     * Logs through the "Main" logger, the same one DatabaseManagementService uses.
     */
    protected void logl7(String text) {
        LogManager.getLogger("Main").info(text);
    }

    /**
     * Decides the master flag passed to getConfigurationFor for each tenant id, including the
     * master id from the initial info.
     */
    protected abstract boolean isMasterTenant(String tid);

    protected abstract UpdaterInitialInfo getInitialInfo();

    protected abstract void setProductUpdated(boolean updated, String previousVersion);

    protected abstract boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException;

    /**
     * Must return true when the database is free; waitUntilDatabaseNotUsed keeps waiting while it
     * returns false.
     */
    protected abstract boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException;

    protected abstract boolean checkCompatibleDatabase() throws DatabaseManagementServiceException;

    protected abstract void saveProductConfiguration() throws DatabaseManagementServiceException;

    protected abstract void updateDatabaseConfigurationIfNeeded();
}
