/*
 * Reads and writes the database keys of the userdata settings and derives each tenant's connection
 * settings from them. Every database action opens its own connection through openConnection, which
 * applies the auto commit and isolation of a Hibernate config resource. The master and tenant
 * databases share one url template, user and password. A per-thread context tells changelog tasks
 * which kind of tenant they run for, and progress counts go to ProductUpdateState while changelogs
 * run.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.jdbc.Work;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Database access of the updater, also used at run time: resolves the tenant database settings of
 * userdata/config.properties, opens connections with the updater Hibernate config, runs the
 * Liquibase changelogs and the product checks, and writes the database settings back.
 */
@Service
public class DatabaseManagementService {

    /**
     * For update steps that touch no database or settings.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);

    /**
     * The tenant whose changelog runs on this thread, for the Liquibase custom tasks.
     */
    public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

    /**
     * Keys of the userdata settings read and written through userdataSettingsService.
     */
    private static final String KEY_URL = "database.url";
    private static final String KEY_PATH = "database.path";
    private static final String KEY_DIALECT = "database.dialect";
    private static final String KEY_DRIVER = "database.driverclass";
    private static final String KEY_USER = "database.usr";
    private static final String KEY_PASSWORD = "database.pass";
    private static final String KEY_ENCRYPTION = "database.encryption.key";

    /**
     * Stands for the database file path in database.url, e.g. jdbc:h2:_PATH_;MVCC=TRUE.
     */
    private static final String PATH_PLACEHOLDER = "_PATH_";

    /**
     * The plain value and algorithm InsertProductConfiguration encrypts into system.encryption.test.
     */
    private static final String ENCRYPTION_TEST_VALUE = "aC7xn3.$";
    private static final String ENCRYPTION_TEST_ALGORITHM = "PBFKoilATO013Tpv556WtsMPH-OSC-IC";

    /**
     * Backup names take the form database-backup-yyyy-MM-dd.zip, so sorting by name sorts by day.
     */
    private static final String BACKUP_PREFIX = "database-backup-";
    private static final String BACKUP_SUFFIX = ".zip";

    /**
     * Matches {0}, {1} and so on, capturing the digits.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private final UserdataSettingsService userdataSettingsService;

    @Autowired
    public DatabaseManagementService(UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    // ------------------------ SETTINGS ------------------------

    /**
     * The master tenant uses the configured database. Another tenant gets its own: an embedded one
     * under userdata/tenants/tid/db, an external one in a database named after the configured one
     * with "_tid" appended.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster) {
        // Read fresh on every call, so a settings change takes effect on the next resolution.
        String path = getDatabasePath();
        String url = getDatabaseUrl();
        if (DatabaseConfiguration.isEmbedded(tid, isMaster, path)) {
            if (!isMaster) {
                // Example: path userdata/db/product and tid t1 give
                // userdata/tenants/t1/db/product.
                path = "userdata/tenants/" + tid + "/db/" + new File(path).getName();
            }
            // The master keeps the configured path. With url jdbc:h2:_PATH_;MVCC=TRUE the example
            // path above gives jdbc:h2:userdata/tenants/t1/db/product;MVCC=TRUE.
            url = url.replace(PATH_PLACEHOLDER, path);
        } else if (!isMaster) {
            // The tid is lower-cased, so tid T1 on a database named product gives product_t1.
            url = appendToDatabaseName(url, "_" + tid.toLowerCase());
        }
        // User, password and driver are the same for every tenant.
        return new DatabaseConfiguration(tid, isMaster, url,
                userdataSettingsService.getValue(KEY_USER),
                userdataSettingsService.getValue(KEY_PASSWORD),
                userdataSettingsService.getValue(KEY_DRIVER),
                getDatabaseDialect(),
                path);
    }

    /**
     * The configured url, with _PATH_ where an embedded database file path goes.
     */
    public String getDatabaseUrl() {
        return userdataSettingsService.getValue(KEY_URL);
    }

    public String getDatabaseDialect() {
        return userdataSettingsService.getValue(KEY_DIALECT);
    }

    public String getDatabasePath() {
        return userdataSettingsService.getValue(KEY_PATH);
    }

    /**
     * The Base64 text of the database encryption password, null before one was created.
     */
    public String getDatabaseEncryptionKey() {
        return userdataSettingsService.getValue(KEY_ENCRYPTION);
    }

    public void overwriteDatabaseUrl(String url) throws DatabaseManagementServiceException {
        writeSetting(KEY_URL, url);
    }

    public void overwriteDatabaseDialect(String dialect) throws DatabaseManagementServiceException {
        writeSetting(KEY_DIALECT, dialect);
    }

    /**
     * Writes all database settings. A url resolved for an embedded database gets its _PATH_ back,
     * so the settings stay valid for every tenant.
     */
    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        // A null path is stored as an empty string, which isEmbedded treats as an external
        // database.
        String path = request.getDatabasePath() == null ? "" : request.getDatabasePath();
        String url = request.getUrl();
        if (!path.isEmpty() && url != null) {
            // Example: path /data/db and url jdbc:h2:/data/db;MVCC=TRUE store
            // jdbc:h2:_PATH_;MVCC=TRUE, which getConfigurationFor fills in per tenant again.
            url = url.replace(path, PATH_PLACEHOLDER);
        }
        writeSetting(KEY_DRIVER, request.getDriverClass());
        writeSetting(KEY_DIALECT, request.getDialect());
        writeSetting(KEY_URL, url);
        writeSetting(KEY_PATH, path);
        // Null user and password are stored as empty strings; driver and dialect are stored as
        // given.
        writeSetting(KEY_USER, request.getUser() == null ? "" : request.getUser());
        writeSetting(KEY_PASSWORD, request.getPassword() == null ? "" : request.getPassword());
    }

    private void writeSetting(String key, String value) throws DatabaseManagementServiceException {
        try {
            // Each key goes through its own addSetting call, in the order written here.
            userdataSettingsService.addSetting(key, value);
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    // ------------------------ CONNECTIONS AND CHECKS ------------------------

    /**
     * Runs the work on a new connection of the database. The connection starts with the auto
     * commit of the Hibernate config (off unless set) and is closed afterwards.
     */
    public void runCustomUpdate(DatabaseConfiguration dc, @N String name, String configPath, Work work) throws DatabaseManagementServiceException {
        // Without a name nothing is logged, which the updater's own reads rely on.
        if (name != null) {
            log(Lang.get("updater.custom.update.run", name, dc.getTid()));
        }
        // Auto commit is off unless the config sets it, so work that writes has to commit itself;
        // any failure, including one inside the work, is wrapped.
        try (Connection connection = openConnection(dc, configPath)) {
            work.execute(connection);
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * True when a connection is opened and found valid within timeoutSeconds.
     */
    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String configPath, int timeoutSeconds) throws DatabaseManagementServiceException {
        // The connection is opened on a separate thread because opening it can block longer than
        // the timeout.
        FutureTask<Boolean> check = new FutureTask<>(() -> {
            try (Connection connection = openConnection(dc, configPath)) {
                return connection.isValid(timeoutSeconds);
            }
        });
        Thread thread = new Thread(check, "DatabaseConnectionCheck");
        // A daemon thread that is still stuck on a connect does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        try {
            // The wait is bounded by timeoutSeconds as a whole, e.g. 5 gives false after five
            // seconds even while the connect still hangs.
            return check.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interrupt or a failure to connect all give false; the interrupt asks
            // the stuck thread to stop.
            thread.interrupt();
            return false;
        }
    }

    /**
     * True when no other instance keeps the database alive: it is empty, has no alive mark, or the
     * mark (the second column of aliveQuery, against the database's current epoch seconds in the
     * first) is older than aliveSeconds.
     */
    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String configPath, String aliveQuery, String emptyCheckQuery,
            long aliveSeconds) throws DatabaseManagementServiceException {
        try (Connection connection = openConnection(dc, configPath)) {
            // An empty database counts as free before the alive query runs, since that query may
            // read tables that do not exist yet.
            if (isEmpty(connection, emptyCheckQuery)) {
                return true;
            }
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(aliveQuery)) {
                // No row, a null mark or a blank mark all count as free.
                if (!rs.next() || rs.getString(2) == null || rs.getString(2).trim().isEmpty()) {
                    return true;
                }
                // Example: current epoch 1000 and mark 940 with aliveSeconds 30 give 60 > 30, so
                // the database is free; mark 980 gives 20 and it is still in use. A non-numeric
                // mark throws and is wrapped.
                return rs.getLong(1) - Long.parseLong(rs.getString(2).trim()) > aliveSeconds;
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * True for an empty database, or one whose stored version is not newer than this one, whose
     * stored mode is this mode and whose encryption test value opens with the configured key.
     */
    public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String configPath, String version, boolean multitenancyModeEnabled,
            String versionQuery, String mtQuery, String emptyCheckQuery, @N String encryptionKey, String encryptionTestQuery)
            throws DatabaseManagementServiceException {
        try (Connection connection = openConnection(dc, configPath)) {
            if (isEmpty(connection, emptyCheckQuery)) {
                return true;
            }
            String storedVersion = querySingleValue(connection, versionQuery);
            // Each check is skipped when its stored value is null; checks run in the order
            // version, mode, key, and the first failure logs its reason and returns false.
            if (storedVersion != null && version != null && VersionComparator.compare(storedVersion, version, 3) > 0) {
                log(Lang.get("updater.database.newer", storedVersion, version));
                return false;
            }
            String storedMt = querySingleValue(connection, mtQuery);
            // Boolean.parseBoolean takes only "true", in any case, as true, so any other stored
            // value means the single-tenant mode.
            if (storedMt != null && Boolean.parseBoolean(storedMt) != multitenancyModeEnabled) {
                log(Lang.get("updater.database.other.mode", storedMt));
                return false;
            }
            String encryptionTest = querySingleValue(connection, encryptionTestQuery);
            // A stored test value with no configured key fails this check through
            // isEncryptionTestPassed.
            if (encryptionTest != null && !isEncryptionTestPassed(encryptionTest, encryptionKey)) {
                log(Lang.get("updater.database.other.key"));
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    private boolean isEncryptionTestPassed(String encryptionTest, @N String encryptionKey) {
        if (encryptionKey == null || encryptionKey.isEmpty()) {
            return false;
        }
        try {
            // The key setting holds the password as Base64 of its UTF-8 text, and the stored test
            // value is Base64 of the encrypted bytes.
            String password = new String(Base64.decodeBase64(encryptionKey), StandardCharsets.UTF_8);
            byte[] decrypted = EncryptionUtils.decrypt(Base64.decodeBase64(encryptionTest), PlatformConstants.DATABASE_ENCRYPTION_SALT,
                    ENCRYPTION_TEST_ALGORITHM, password);
            // Passes only when decryption gives back exactly the known plain value; any decoding
            // or decryption error counts as a failed test.
            return ENCRYPTION_TEST_VALUE.equals(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the update statement once per property. Its {0} placeholder takes the property name and
     * {1} its value, both as statement parameters.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String configPath, String updateQuery, Map<String, String> properties)
            throws DatabaseManagementServiceException {
        // Placeholder numbers are collected in their order of appearance, so the statement may
        // name the key and the value in either order.
        List<Integer> order = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(updateQuery);
        while (matcher.find()) {
            order.add(Integer.valueOf(matcher.group(1)));
        }
        // Example: "update SETTINGS set VALUE = {1} where NAME = {0}" gives order [1, 0] and
        // "update SETTINGS set VALUE = ? where NAME = ?".
        String sql = matcher.replaceAll("?");
        try (Connection connection = openConnection(dc, configPath); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                for (int i = 0; i < order.size(); i++) {
                    // Number 0 binds the property name and any other number binds the value, so
                    // for property (a, b) the example binds b first and then a.
                    statement.setString(i + 1, order.get(i) == 0 ? property.getKey() : property.getValue());
                }
                statement.executeUpdate();
            }
            // A single commit after all properties covers every update made on this connection.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    // ------------------------ LIQUIBASE ------------------------

    /**
     * Runs the initial changelog on an empty database, then the changelog. The custom tasks find
     * the tenant kind in CHANGESET_CONTEXT meanwhile.
     */
    public void runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = request.getDc();
        // The call owns the progress only when it tracks changesets and nothing is planned yet.
        // During an update with steps, its counts add to the caller's plan and the caller resets
        // them; otherwise it plans and resets its own.
        boolean ownsProgress = request.isTrackUpdateChangesets() && !ProductUpdateState.isUpdateInProgress();
        // Set before the connection opens and removed in finally, so later work on the same thread
        // never sees a stale tenant.
        CHANGESET_CONTEXT.set(new DatabaseChangeContext(dc.isMasterTenant()));
        try (Connection connection = openConnection(dc, request.getConfigPath())) {
            log(Lang.get("updater.scripts.run", dc.getTid()));
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor(Thread.currentThread().getContextClassLoader());
            List<String> changelogs = new ArrayList<>();
            // Emptiness is checked once, before anything runs, so the initial changelog is added
            // only for a database that is empty at the start.
            if (isEmpty(connection, request.getEmptyCheckQuery())) {
                changelogs.add(request.getInitialDbSchemaPath());
            }
            changelogs.add(request.getChangelogDbSchemaPath());

            // Counts the changesets that were unrun before their update, which decides whether a
            // tag is written.
            int ran = 0;
            Liquibase liquibase = null;
            for (String changelog : changelogs) {
                liquibase = new Liquibase(changelog, resourceAccessor, database);
                // Listing the unrun changesets before the update gives the number planned, e.g. 40
                // in the initial changelog and 5 in the changelog make 45 on an empty database.
                int unrun = liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression()).size();
                if (request.isTrackUpdateChangesets()) {
                    ProductUpdateState.plan(unrun);
                    // Each executed changeset counts as one performed item against the plan.
                    liquibase.setChangeExecListener(new AbstractChangeExecListener() {
                        @Override
                        public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
                            ProductUpdateState.performed();
                        }
                    });
                }
                liquibase.update(new Contexts(), new LabelExpression());
                ran += unrun;
            }
            // The tag is applied through the last changelog's Liquibase instance, and only when
            // something ran and a build is known; a database that was already current gets no new
            // tag.
            if (ran > 0 && request.getCurrentBuild() != null && !request.getCurrentBuild().isEmpty()) {
                liquibase.tag(request.getCurrentBuild());
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        } finally {
            CHANGESET_CONTEXT.remove();
            // A reset only when this call planned its own progress leaves the caller's running
            // count untouched.
            if (ownsProgress) {
                ProductUpdateState.reset();
            }
        }
    }

    // ------------------------ BACKUP ------------------------

    /**
     * Backs up an embedded tenant database into a zip named by the day of the timestamp, then
     * deletes the oldest backups above maxBackupCount. An external database is backed up by its
     * own server, so it is left alone.
     */
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request) throws DatabaseManagementServiceException {
        // Only the master database is resolved, with the master flag set, so tenant databases are
        // not backed up here.
        DatabaseConfiguration dc = getConfigurationFor(request.getMasterTenantUuid(), true);
        if (!dc.isEmbedded()) {
            log(Lang.get("updater.backup.external"));
            return;
        }
        File targetDir = new File(request.getTargetDir());
        File target = new File(targetDir, BACKUP_PREFIX + DateTimeFormat.forPattern("yyyy-MM-dd").print(request.getTimestamp()) + BACKUP_SUFFIX);
        try {
            // With noOverwrite a backup already made for that day is kept and nothing else runs,
            // including the pruning.
            if (target.exists() && request.isNoOverwrite()) {
                return;
            }
            FileUtils.forceMkdir(targetDir);
            // The backup goes to a .tmp file first and replaces the day's zip only once it is
            // complete, so a failed backup leaves the previous zip intact.
            File temporary = new File(targetDir, target.getName() + ".tmp");
            // A plain DriverManager connection is used here, without the Hibernate settings of
            // openConnection; BACKUP TO is an H2 statement, which suits the embedded database.
            try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                    PreparedStatement statement = connection.prepareStatement("BACKUP TO ?")) {
                statement.setString(1, temporary.getPath());
                statement.execute();
            }
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(temporary, target);
            log(Lang.get("updater.backup.done", target.getPath()));

            // The .zip.tmp file does not end with .zip, so a leftover temporary file is never
            // counted or pruned.
            File[] backups = targetDir.listFiles((dir, name) -> name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX));
            if (backups != null && request.getMaxBackupCount() != null && backups.length > request.getMaxBackupCount()) {
                // Name order is date order, so the oldest backups come first.
                Arrays.sort(backups, Comparator.comparing(File::getName));
                // Example: five backups and a limit of 3 delete the two oldest; a null limit turns
                // pruning off.
                for (int i = 0; i < backups.length - request.getMaxBackupCount(); i++) {
                    FileUtils.deleteQuietly(backups[i]);
                }
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    // ------------------------ HELPERS ------------------------

    private Connection openConnection(DatabaseConfiguration dc, String configPath) throws ClassNotFoundException, SQLException {
        // The Hibernate config resource is read on every call, only for its auto commit and
        // isolation settings.
        Properties config = new Configuration().configure(configPath).getProperties();
        // Loads the driver class before DriverManager is asked for a connection.
        Class.forName(dc.getDriverClass());
        Properties properties = new Properties();
        // Null user or password is left out of the properties instead of being passed as an empty
        // value.
        if (dc.getUser() != null) {
            properties.setProperty("user", dc.getUser());
        }
        if (dc.getPassword() != null) {
            properties.setProperty("password", dc.getPassword());
        }
        Connection connection = DriverManager.getConnection(dc.getUrl(), properties);
        // Auto commit defaults to false when the config does not set it.
        connection.setAutoCommit(ConfigurationHelper.getBoolean(AvailableSettings.AUTOCOMMIT, config, false));
        // The isolation is a JDBC constant and is applied only when the config names one.
        Integer isolation = ConfigurationHelper.getInteger(AvailableSettings.ISOLATION, config);
        if (isolation != null) {
            connection.setTransactionIsolation(isolation);
        }
        return connection;
    }

    private boolean isEmpty(Connection connection, String emptyCheckQuery) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(emptyCheckQuery)) {
            // The database counts as empty when the query returns no row at all.
            return !rs.next();
        }
    }

    private String querySingleValue(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            // First column of the first row; no row gives null, which the compatibility checks
            // treat as nothing stored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * jdbc:postgresql://host:5432/name?options with "_t1" appended gives
     * jdbc:postgresql://host:5432/name_t1?options.
     */
    private static String appendToDatabaseName(String url, String suffix) {
        int end = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
        return url.substring(0, end) + suffix + url.substring(end);
    }

    /**
     * Logs through the "Main" logger, the same one AbstractProductUpdater.logl7 uses.
     */
    private static void log(String text) {
        LogManager.getLogger("Main").info(text);
    }
}
