/*
 * Tests the product updater by launching UpdaterTestMain in a child JVM whose working directory is
 * a fresh temporary folder. It then inspects what that run left: the H2 database under userdata/db
 * through JDBC, and files such as userdata/config.properties and userdata/version_previous. The
 * version stored in SETTINGS under system.product.version decides which update steps a start runs.
 * Tests rewrite it between starts to simulate an older installation. Each query or execute call
 * opens and closes its own connection, so none stays open while a child JVM runs.
 */
package com.company.product.updater;

import com.company.product.services.util.version.VersionService;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.updates.v6_0.MergeAlarmEmailsSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.apache.commons.io.FileUtils;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.tool.hbm2ddl.SchemaValidator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each start runs in its own JVM in a fresh install root, since the updater works on
 * userdata/ of the working directory.
 */
public class ProductUpdaterTest {

    private static final String VERSION = "system.product.version";
    private static final String VERSION_QUERY = "select VALUE from SETTINGS where NAME = ?";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private String currentVersion;

    @Before
    public void setUp() {
        root = folder.getRoot();
        // The version the code reports; a fresh install stores it and every update ends at it.
        currentVersion = VersionService.getProductVersion().getVersion();
    }

    @Test
    public void freshInstallCreatesTheDatabaseAndASecondStartRunsNothing() throws Exception {
        // start returns the child's exit code, and 0 means the start succeeded.
        assertEquals(0, start());
        assertEquals(currentVersion, query(VERSION_QUERY, VERSION));
        assertEquals("1", query("select count(*) from ROLES where NAME = ? and ISADMINISTRATOR = TRUE", "Administrator"));
        assertTrue(query("select PERMISSIONS from ROLES where NAME = ?", "View only").contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY"));
        assertEquals("1", query("select count(*) from TAPELOCATIONS"));
        // Kept to show that the second start applies no further changesets.
        String changesets = query("select count(*) from DATABASECHANGELOG");

        assertEquals(0, start());
        assertEquals(changesets, query("select count(*) from DATABASECHANGELOG"));
        // version_previous is only left behind when an update from an older stored version ran, as
        // the 6.2.0 test shows.
        assertFalse(new File(root, "userdata/version_previous").exists());
    }

    @Test
    public void freshSchemaFitsEveryEntityMapping() throws Exception {
        assertEquals(0, start());
        // The entities that the session factory's package scan finds; Hibernate throws at the first table or column that doesn't fit.
        MetadataSources sources = new MetadataSources();
        // No data source is needed, since the builder only scans the packages and registers the
        // annotated classes it finds into sources.
        new LocalSessionFactoryBuilder(null, new DefaultResourceLoader(), sources).scanPackages("com.company.product");
        // Entities that tests declare for themselves have no table in the product's schema.
        sources.getAnnotatedClasses().removeIf(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath().contains("test-classes"));
        // The validator reads the schema from the same H2 file the child JVM created.
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
                .applySetting("hibernate.dialect", H2Dialect.class.getName()).applySetting("hibernate.connection.url", url()).build();
        try {
            new SchemaValidator().validate(sources.buildMetadata(registry), registry);
        } finally {
            // Releases the registry and its connections even when validation throws.
            StandardServiceRegistryBuilder.destroy(registry);
        }
    }

    @Test
    public void olderStoredVersionRunsTheStepsFromThereInOrder() throws Exception {
        // From 8.1.0 the chain must start 8.1.0→8.1.1→8.5.0, each step starting at the version
        // where the previous one ended and the last ending at the current version; at least two
        // steps are assumed.
        List<UpdateStep> steps = new ProductUpdater().findUpdateSteps("8.1.0", currentVersion);
        assertEquals("8.1.1", definition(steps.get(0)).to());
        assertEquals("8.5.0", definition(steps.get(1)).to());
        for (int i = 1; i < steps.size(); i++) {
            assertEquals(definition(steps.get(i - 1)).to(), definition(steps.get(i)).from());
        }
        assertEquals(currentVersion, definition(steps.get(steps.size() - 1)).to());

        assertEquals(0, start());
        // Pretending the install is at 6.2.0 makes the next start run every step from there.
        execute("update SETTINGS set VALUE = ? where NAME = ?", "6.2.0", VERSION);
        File config = new File(root, "userdata/config.properties");
        // In the properties file the = is escaped, so the text removed is MV_STORE\=FALSE; and the
        // updater is expected to put it back.
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, StandardCharsets.UTF_8).replace("MV_STORE\\=FALSE;", ""), StandardCharsets.UTF_8);

        assertEquals(0, start());
        assertTrue(FileUtils.readFileToString(config, StandardCharsets.UTF_8).contains("MV_STORE\\=FALSE;"));
        assertEquals(currentVersion, query(VERSION_QUERY, VERSION));
        assertEquals("6.2.0", FileUtils.readFileToString(new File(root, "userdata/version_previous"), StandardCharsets.UTF_8));
    }

    @Test
    public void failingStepStopsTheUpdateAndKeepsTheStoredVersion() throws Exception {
        assertEquals(0, start());
        // An older stored version gives the next start steps to run, so one of them can fail.
        execute("update SETTINGS set VALUE = ? where NAME = ?", "10.10.0", VERSION);

        // The "fail" argument is handed to UpdaterTestMain; a failed update must end the child
        // with a nonzero exit code.
        assertTrue(start("fail") != 0);
        assertTrue(FileUtils.readFileToString(new File(root, "err.log"), StandardCharsets.UTF_8).contains("the step failed"));
        assertEquals("10.10.0", query(VERSION_QUERY, VERSION));
        assertFalse(new File(root, "userdata/version_previous").exists());
    }

    @Test
    public void settingsFileThatCannotBeReadIsNotWrittenOver() throws Exception {
        assertEquals(0, start());
        File config = new File(root, "userdata/config.properties");
        String unreadable = "system.note=\\u12zz\n" + FileUtils.readFileToString(config, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(config, unreadable, StandardCharsets.UTF_8);

        // The exit code is not checked here, only that the file is left byte for byte as it was.
        start();
        assertEquals(unreadable, FileUtils.readFileToString(config, StandardCharsets.UTF_8));
    }

    @Test
    public void olderDatabaseKeepsTheOwnRolePermissionsAndLinksItsUsersToTwoFaInfo() throws Exception {
        assertEquals(0, start());
        // A role of one tenant type (1, MASTER) that is no administrator, with one user, in a database whose changelog
        // has not run the 10.3.0 and 10.4.0 tasks yet.
        execute("insert into ROLES (ID, NAME, ISADMINISTRATOR, ISBUILTIN, ISDISABLEDBYUNSUPPORTEDLICENSE, PERMISSIONS, TENANTTYPE, TYPE) "
                + "values (20, ?, FALSE, FALSE, FALSE, ?, 1, 0)", "Operators", "PERMISSION_JOB__FULL_ACCESS");
        execute("insert into USERS (ID, FLAGS, FULLNAME, ISADMINISTRATOR, ISDELETED, ISINACTIVEDOMAIN, LOGGEDINCOUNT, LOGIN, PASSWORDSALT, STATE, TYPE, ROLEID) "
                + "values (30, 0, ?, FALSE, FALSE, FALSE, 0, ?, ?, 0, 0, 20)", "Operator", "operator", "salt");
        // Liquibase treats changesets missing from DATABASECHANGELOG as not yet run, so the next
        // start runs these two against the inserted role and user.
        execute("delete from DATABASECHANGELOG where ID in (?, ?)", "10.3.0-UpdateDirectorRebootRole", "10.4.0-CreateTwoFaInfoForUsers");

        assertEquals(0, start());
        // The role's own permissions must survive the rerun unchanged.
        assertEquals("PERMISSION_JOB__FULL_ACCESS", query("select PERMISSIONS from ROLES where ID = 20"));
        // The user must now point through TWOFAINFOID at a USERTWOFAINFO row.
        assertEquals("1", query("select count(*) from USERS u join USERTWOFAINFO t on t.ID = u.TWOFAINFOID where u.LOGIN = ?", "operator"));
    }

    @Test
    public void alarmEmailsMergeKeepsTheListOfTheOnlyEnabledKind() throws Exception {
        // A named in-memory H2 database lives only while this connection is open, so the step
        // works on just this SETTINGS table.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:alarmemails")) {
            connection.createStatement().execute("create table SETTINGS (NAME varchar(255), VALUE varchar(255))");
            // Error emails are on with a recipient list and warnings are off, so the merged list
            // must be the errors list.
            connection.createStatement().execute("insert into SETTINGS values ('system.email.send.errors', 'true'), "
                    + "('system.email.errors.recipient.list', 'ops@example.com'), ('system.email.send.warnings', 'false')");
            new MergeAlarmEmailsSettings().execute(DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
            ResultSet rs = connection.createStatement().executeQuery("select VALUE from SETTINGS where NAME = 'system.email.recipient.list'");
            assertTrue(rs.next());
            assertEquals("ops@example.com", rs.getString(1));
        }
    }

    private static UpdateStepDefinition definition(UpdateStep step) {
        // Null when the step class lacks the annotation, which would fail the callers with a
        // NullPointerException.
        return step.getClass().getAnnotation(UpdateStepDefinition.class);
    }

    private int start(String... args) throws Exception {
        // Runs the same java binary with the test's own class path, so the child sees the same
        // classes.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                UpdaterTestMain.class.getName());
        // command() returns the builder's own list, so the arguments are appended after the main
        // class name.
        builder.command().addAll(List.of(args));
        // Output files are overwritten on each start; waitFor blocks until the child exits and
        // gives its exit code.
        return builder.directory(root).redirectOutput(new File(root, "out.log")).redirectError(new File(root, "err.log")).start().waitFor();
    }

    private String url() {
        // The options are part of the URL, so every connection here opens the file with
        // MV_STORE=FALSE and MVCC=TRUE.
        return "jdbc:h2:" + new File(root, "userdata/db/product01").getAbsolutePath() + ";MV_STORE=FALSE;MVCC=TRUE";
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection(url());
    }

    private String query(String sql, String... values) throws Exception {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values); ResultSet rs = statement.executeQuery()) {
            // The first column of the first row, or null when the query finds no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private void execute(String sql, String... values) throws Exception {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, String... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are numbered from 1, and every value is bound as a string.
            statement.setString(i + 1, values[i]);
        }
        return statement;
    }
}
