/*
 * Drives the running server only through its remote calls, with the answers parsed by Gson. Before
 * the tests, the class rule starts the server with a profile that creates the onboard repository.
 * The setup then writes two backup objects into the emulator's metadata file, refreshes the
 * repository, and keeps for each backup an open JSON request naming it and its first savepoint.
 * Tests finish that request with their own options, open sessions through open and succeeded, and
 * walk items with list and find. They wait for operations or events by polling every 250 ms up to
 * 240 times, about a minute.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.bootstrap.RunningServer;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadataStore;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.services.monitoring.MonitoringFacadesTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Recovery through the router of the running program in emulator mode, from two backups the onboard repository's
 * emulator holds (a machine and a NAS share) and that a refresh of the repository reads: file level, NAS, Exchange,
 * SQL Server and Active Directory items, and files, SQL Server databases and tables recovered into a machine through its agent.
 */
public class ItemRecoveryTest {

    /**
     * prepare writes an installer profile into the server root. Its settings create the onboard
     * transporter and a default repository under repositories/onboard, the folder whose metadata
     * file the setup later reads.
     */
    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            FileUtils.writeStringToFile(new File(root, "userdata/installer.profile"), "{\"director\":{\"settings\":{"
                    + "\"system.transporter.onboard.auto.create\":\"true\",\"system.repository.default.create\":\"true\","
                    + "\"system.repository.default.path\":\"" + new File(root, "repositories/onboard").getAbsolutePath() + "\"}}}",
                    StandardCharsets.UTF_8);
        }
    };

    /**
     * machine and share hold a request object left without its closing brace, so tests can append
     * options before closing it.
     */
    private static String machine;
    private static String share;
    /**
     * Set by mountedDatabase so the table test can list in the same mount session.
     */
    private static String mountedSession;

    @BeforeClass
    public static void putTwoBackupsIntoTheOnboardRepository() throws Exception {
        server.loginAsAdmin();
        File metadata = new File(server.getRoot(), "repositories/onboard/" + UniversalRepositoryServiceEmulator.METADATA_FILE_NAME);
        // Waits up to 240 × 250 ms, one minute, for the emulator to write its metadata file.
        for (int i = 0; i < 240 && !metadata.isFile(); i++) {
            Thread.sleep(250);
        }
        BackupEmulatorMetadata md = BackupEmulatorMetadataStore.read(metadata);
        // One AWS-plugin backup named fileserver and one NAS backup named share, each with a
        // single full savepoint, are added before the file is written back.
        md.addOrUpdateObject(backup(new AwsPluginBackupObject().setSavepoints(Collections.singletonList(savepoint(new AwsPluginSavepoint()))), "fileserver"));
        md.addOrUpdateObject(backup(new NasPluginBackupObject().setSavepoints(Collections.singletonList(savepoint(new NasPluginSavepoint()))), "share"));
        BackupEmulatorMetadataStore.write(metadata, md);

        // Refreshing makes the server read the changed metadata; the listing is then polled until
        // both backups appear or a minute passes.
        result(server.call("BackupManagement", "refresh", "[1]"));
        JsonArray backups = null;
        for (int i = 0; i < 240 && (backups == null || backups.size() < 2); i++) {
            Thread.sleep(250);
            backups = result(server.call("BackupManagement", "getBackupObjects", "[{\"start\":0,\"limit\":50}]")).getAsJsonObject().getAsJsonArray("data");
        }
        assertEquals(String.valueOf(backups), 2, backups.size());
        for (JsonElement backup : backups) {
            long id = backup.getAsJsonObject().get("id").getAsLong();
            // The first savepoint listed for the backup is the one every session opens.
            long spId = result(server.call("JobManagement", "getSavepoints", "[\"BACKUP_OBJECT-" + id + "\",10]")).getAsJsonArray()
                    .get(0).getAsJsonObject().get("id").getAsLong();
            // For example, a backup with id 7 and savepoint 9 gives a request ending in
            // ,"id":7,"spId":9 with no closing brace.
            String request = "{\"hvType\":\"" + backup.getAsJsonObject().get("hvType").getAsString() + "\",\"type\":\"BACKUP_OBJECT\",\"id\":" + id
                    + ",\"spId\":" + spId;
            // Only the NAS backup reports hvType NAS; the other is taken as the machine.
            if ("NAS".equals(backup.getAsJsonObject().get("hvType").getAsString())) {
                share = request;
            } else {
                machine = request;
            }
        }
    }

    @Test
    public void fileLevelSessionListsDisksAndFoldersAsContainersAndDownloadsTwoFiles() throws Exception {
        // Without OLR support or an application scan, the session lists only files.
        String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":false,\"appScan\":false}");
        JsonObject disk = find(list("ItemRecoveryManagement", session, null, "FS_ROOT"), "Disk 1");
        assertTrue(disk.get("container").getAsBoolean());
        JsonObject partition = list("ItemRecoveryManagement", session, disk.get("path").getAsString(), "NORMAL").get(0).getAsJsonObject();
        assertTrue(partition.get("container").getAsBoolean());
        // The emulated partition holds the server's own root folder, so appending its absolute
        // path reaches the files the test downloads.
        String folder = partition.get("path").getAsString() + server.getRoot().getAbsolutePath();
        JsonObject userdata = find(list("ItemRecoveryManagement", session, folder, "NORMAL"), "userdata");
        assertTrue(userdata.get("container").getAsBoolean());
        assertEquals(userdata.toString(), folder + "/userdata", userdata.get("path").getAsString());
        // config.properties is a file, so it must not be a container.
        assertTrue(!find(list("ItemRecoveryManagement", session, folder + "/userdata", "NORMAL"), "config.properties").get("container").getAsBoolean());

        // The download answer is not an rpc envelope, so it skips result. It starts with a header
        // naming the backup and must exceed a million characters.
        String download = server.call("ItemRecoveryManagement", "download", "[{\"sessionUuid\":\"" + session + "\",\"paths\":[" + json(folder + "/out.log")
                + "," + json(folder + "/userdata/config.properties") + "],\"pack\":true,\"clientTimeOffsetToUtc\":0}]");
        assertTrue(download.substring(0, 100), download.startsWith("Items recovered from \"fileserver\"Created by") && download.length() > 1000000);
    }

    @Test
    public void filesForwardedWithoutABodyReachBothRecipientsInOneMailWithTheAttachment() throws Exception {
        // Port 0 gives a free port for a one-off SMTP listener, whose thread gathers the single
        // conversation into mail.
        try (ServerSocket smtp = new ServerSocket(0)) {
            StringBuilder mail = new StringBuilder();
            Thread listener = new Thread(() -> MonitoringFacadesTest.receiveOneMail(smtp, mail));
            listener.start();
            // The server's mail settings point at that listener with no connection encryption.
            result(server.call("MessageNotificationManagement", "setEmailSettings", "[{\"host\":\"localhost\",\"port\":" + smtp.getLocalPort()
                    + ",\"from\":\"director@example.com\",\"to\":\"ops@example.com\",\"connectionEncryption\":\"NONE\"}]"));
            String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":false,\"appScan\":false}");
            String folder = list("ItemRecoveryManagement", session, find(list("ItemRecoveryManagement", session, null, "FS_ROOT"), "Disk 1")
                    .get("path").getAsString(), "NORMAL").get(0).getAsJsonObject().get("path").getAsString() + server.getRoot().getAbsolutePath();

            // Both recipients come in one comma-separated to field. The request has a subject and
            // paths but no body.
            result(server.call("ItemRecoveryManagement", "forward", "[{\"sessionUuid\":\"" + session + "\",\"to\":\"a@x.example, b@y.example\","
                    + "\"subject\":\"Recovered files\",\"paths\":[" + json(folder + "/out.log") + "," + json(folder + "/userdata/config.properties")
                    + "],\"pack\":true,\"clientTimeOffsetToUtc\":0}]"));
            // Waits at most two minutes for the listener. The check then needs exactly one MAIL
            // FROM, so both recipients share one message, plus an attachment part.
            listener.join(120000);
            assertTrue(mail.substring(0, Math.min(2000, mail.length())), StringUtils.countMatches(mail, "MAIL FROM:") == 1
                    && mail.indexOf("RCPT TO:<a@x.example>") >= 0 && mail.indexOf("RCPT TO:<b@y.example>") >= 0
                    && mail.indexOf("Content-Disposition: attachment") >= 0);
            String events = "";
            // Event text arrives as JSON, so the quotes around the backup name are escaped in the
            // expected string.
            for (int i = 0; i < 240 && !events.contains("were sent by email."); i++) {
                Thread.sleep(250);
                events = server.call("EventManagement", "getEvents", "[{}]");
            }
            assertTrue(events, events.contains("The File items of \\\"fileserver\\\" were sent by email."));
        }
    }

    @Test
    public void nasSessionListsDownloadsAndRecoversTwoFolders() throws Exception {
        // The NAS request needs no options, only its closing brace; its root lists two folders.
        String session = open("NasRecoveryManagement", share + "}");
        JsonArray folders = list("NasRecoveryManagement", session, null, "FS_ROOT");
        assertEquals(2, folders.size());
        assertTrue(folders.get(0).getAsJsonObject().get("container").getAsBoolean());
        String paths = "[\"" + folders.get(0).getAsJsonObject().get("path").getAsString() + "\",\""
                + folders.get(1).getAsJsonObject().get("path").getAsString() + "\"]";

        String download = server.call("NasRecoveryManagement", "download", "[{\"sessionUuid\":\"" + session + "\",\"paths\":" + paths
                + ",\"pack\":true,\"clientTimeOffsetToUtc\":0}]");
        assertTrue(download.substring(0, 100), download.startsWith("Items recovered from \"share\"Created by") && download.length() > 1000000);

        // The recovery is not awaited here, so the events are polled until the completion event's
        // name appears.
        result(server.call("NasRecoveryManagement", "recover", "[{\"sessionUuid\":\"" + session + "\",\"recoveryType\":\"ORIGINAL\",\"selectedPaths\":"
                + paths + ",\"clientTimeOffsetToUtc\":0}]"));
        String events = "";
        for (int i = 0; i < 240 && !events.contains("rts.nas.recovery.complete"); i++) {
            Thread.sleep(250);
            events = server.call("EventManagement", "getEvents", "[{}]");
        }
        assertTrue(events, events.contains("\"name\":\"rts.nas.recovery.complete\""));
    }

    @Test
    public void exchangeDatabaseFoundInAFileLevelSessionOpensAndListsItsMailboxes() throws Exception {
        // With an application scan for Exchange, APP_ROOT lists databases, and APP_CONTENTS of one
        // lists its mailboxes.
        String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":true,\"appScan\":true,\"appType\":\"EXCHANGE\"}");
        String database = list("ItemRecoveryManagement", session, null, "APP_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        assertTrue(database, database.endsWith(".edb"));
        JsonArray mailboxes = list("ItemRecoveryManagement", session, database, "APP_CONTENTS");
        JsonObject mailbox = find(mailboxes, "Administrator");
        assertTrue(mailbox.get("container").getAsBoolean());

        String download = server.call("ItemRecoveryManagement", "download", "[{\"sessionUuid\":\"" + session + "\",\"paths\":[\""
                + mailbox.get("path").getAsString() + "\",\"" + mailboxes.get(1).getAsJsonObject().get("path").getAsString()
                + "\"],\"pack\":true,\"clientTimeOffsetToUtc\":0}]");
        // Splitting on the marker gives one piece more than its occurrences, so 3 means exactly
        // two exported items.
        assertEquals(download, 3, download.split("Emulated Exchange item ").length);
    }

    @Test
    public void sqlServerTableFoundInAFileLevelSessionListsItsRecords() throws Exception {
        String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":true,\"appScan\":true,\"appType\":\"MS_SQL\"}");
        String database = list("ItemRecoveryManagement", session, null, "APP_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        JsonObject table = find(list("ItemRecoveryManagement", session, database, "APP_CONTENTS"), "Table 1");
        // Listing a table's path in NORMAL mode gives its records.
        JsonObject record = list("ItemRecoveryManagement", session, table.get("path").getAsString(), "NORMAL").get(0).getAsJsonObject();
        assertEquals(record.toString(), "Record 1", record.get("name").getAsString());
    }

    @Test
    public void agentSessionOnAMachineRecoversTwoFoldersOfTheMountedBackupIntoIt() throws Exception {
        // An agent session to localhost is created and its open operation awaited before the
        // backup is mounted into it.
        String agent = succeeded("RtsItemRecoveryManagement", result(server.call("RtsItemRecoveryManagement", "createAgentSession",
                "[{\"ipAddress\":\"localhost\",\"credential\":{\"username\":\"Administrator\",\"password\":\"secret\"}}]")).getAsJsonObject());
        // The machine request gets only its closing brace here, so the mount asks for no
        // application scan.
        String mount = succeeded("RtsItemRecoveryManagement", result(server.call("RtsItemRecoveryManagement", "createVirtualMountSession",
                "[\"" + agent + "\"," + machine + "}]")).getAsJsonObject());
        String disk = list("RtsItemRecoveryManagement", mount, null, "FS_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        String partition = list("RtsItemRecoveryManagement", mount, disk, "NORMAL").get(0).getAsJsonObject().get("path").getAsString();
        JsonArray folders = list("RtsItemRecoveryManagement", mount, partition, "NORMAL");

        // The recovery is started on the agent session, not the mount session, with the first two
        // folders of the mounted partition.
        String operation = result(server.call("RtsItemRecoveryManagement", "recoverFiles", "[{\"sessionUuid\":\"" + agent + "\",\"paths\":["
                + json(folders.get(0).getAsJsonObject().get("path").getAsString()) + "," + json(folders.get(1).getAsJsonObject().get("path").getAsString())
                + "],\"recoveryType\":\"ORIGINAL\",\"overwriteBehaviour\":\"RENAME\"}]")).getAsString();
        assertEquals("SUCCEEDED", waitFor("RtsItemRecoveryManagement", agent, operation));
        // The events are read once without polling, so the completion event must already be stored
        // when the operation reports success.
        assertTrue(server.call("EventManagement", "getEvents", "[{}]").contains("\"name\":\"rts.file.recovery.complete\""));
    }

    @Test
    public void sqlServerDatabaseOfTheMountedBackupIsRecoveredToAnotherInstanceOfTheMachine() throws Exception {
        String agent = sqlAgentSession();
        // In the Java source the four backslashes become two in the JSON text, which decodes to
        // one.
        recoverSql(agent, "[" + json(mountedDatabase(agent)) + "],\"location\":\"CUSTOM\",\"recoveryLevel\":\"DATABASE\","
                + "\"exportPath\":\"C:\\\\restore\",\"customInstance\":\"SQL2017\"");
        // A custom-instance recovery must leave its script file in the emulated host's folder.
        assertTrue(new File(server.getRoot(), "userdata/tenants/0/plugin-data/emulator-hosts/localhost/c/vendor_sql/recoverdatabase.ps1").isFile());
    }

    @Test
    public void sqlServerDatabaseOfTheMountedBackupIsRecoveredToItsOriginalInstance() throws Exception {
        String agent = sqlAgentSession();
        // Only the completion event checked by recoverSql is required here.
        recoverSql(agent, "[" + json(mountedDatabase(agent)) + "],\"location\":\"ORIGINAL\",\"recoveryLevel\":\"DATABASE\"");
    }

    @Test
    public void twoSqlServerTablesOfTheMountedBackupAreRecoveredIntoAnotherDatabase() throws Exception {
        String agent = sqlAgentSession();
        String database = mountedDatabase(agent);
        // mountedDatabase has just set mountedSession, so the tables are listed in the session
        // where the database was opened.
        JsonArray tables = list("RtsItemRecoveryManagement", mountedSession, database, "APP_CONTENTS");
        String first = tables.get(0).getAsJsonObject().get("path").getAsString();
        String second = tables.get(1).getAsJsonObject().get("path").getAsString();
        recoverSql(agent, "[" + json(first) + "," + json(second) + "],\"location\":\"CUSTOM\",\"recoveryLevel\":\"TABLE\","
                + "\"customInstance\":\"SQL2017\",\"targetDatabase\":\"Sales\"");
        String parameters = FileUtils.readFileToString(new File(server.getRoot(),
                "userdata/tenants/0/plugin-data/emulator-hosts/localhost/c/vendor_sql/params.txt"), StandardCharsets.UTF_8);
        // params.txt must list the two tables under a Tables line, each by the last segment of its
        // path: a path a/b/T gives T.
        assertTrue(parameters, parameters.contains("Tables\n" + first.substring(first.lastIndexOf('/') + 1) + "\n" + second.substring(second.lastIndexOf('/') + 1)));
    }

    @Test
    public void activeDirectoryPasswordReportIsMade() throws Exception {
        String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":true,\"appScan\":true,\"appType\":\"MS_AD\"}");
        String database = list("ItemRecoveryManagement", session, null, "APP_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        String domain = list("ItemRecoveryManagement", session, database, "APP_CONTENTS").get(0).getAsJsonObject().get("path").getAsString();
        JsonArray users = list("ItemRecoveryManagement", session, find(list("ItemRecoveryManagement", session, domain, "NORMAL"), "Users")
                .get("path").getAsString(), "NORMAL");

        // The recovery answer is the operation id, which the report request names together with
        // the session.
        String operationId = result(server.call("MsAdRecoveryManagement", "recover", "[{\"sessionUuid\":\"" + session
                + "\",\"recoveryType\":\"ORIGINAL\",\"userPassword\":\"CHANGE\",\"items\":[\"" + users.get(0).getAsJsonObject().get("path").getAsString()
                + "\",\"" + users.get(1).getAsJsonObject().get("path").getAsString() + "\"]}]")).getAsString();
        String report = server.call("MsAdRecoveryManagement", "createUserPasswordReport", "[\"" + session + "\",\"" + operationId + "\",0]");
        // Only the start of the answer is checked: a PDF begins with %PDF.
        assertTrue(report.substring(0, Math.min(200, report.length())), report.startsWith("%PDF"));
    }

    private static String sqlAgentSession() throws Exception {
        // The same agent session as in the file recovery test, but with appType MS_SQL.
        String agent = succeeded("RtsItemRecoveryManagement", result(server.call("RtsItemRecoveryManagement", "createAgentSession",
                "[{\"ipAddress\":\"localhost\",\"credential\":{\"username\":\"Administrator\",\"password\":\"secret\"},\"appType\":\"MS_SQL\"}]"))
                .getAsJsonObject());
        // Picks the instance SQL2016 for the session; the answer is not checked.
        server.call("SqlRecoveryManagement", "setSqlInstance", "[\"" + agent + "\",\"SQL2016\"]");
        return agent;
    }

    /**
     * Mounts the machine's backup in the agent session and opens its first SQL Server database, as the pages do before a
     * recovery; the mount session is kept in mountedSession.
     */
    private static String mountedDatabase(String agent) throws Exception {
        mountedSession = succeeded("RtsItemRecoveryManagement", result(server.call("RtsItemRecoveryManagement", "createVirtualMountSession",
                "[\"" + agent + "\"," + machine + ",\"appScan\":true,\"appType\":\"MS_SQL\"}]")).getAsJsonObject());
        String database = list("RtsItemRecoveryManagement", mountedSession, null, "APP_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        // The items returned are discarded.
        list("RtsItemRecoveryManagement", mountedSession, database, "APP_CONTENTS");
        return database;
    }

    /**
     * Starts a SQL Server recovery of the given paths and waits for one more "recovered" completion event.
     */
    private static void recoverSql(String agent, String pathsAndTarget) throws Exception {
        String recovered = "The SQL Server objects of \\\"fileserver\\\" were recovered.";
        // Counting the matches already present lets several SQL tests share one server. With 2
        // before, the loop waits for a third and the assert demands exactly 3.
        int before = StringUtils.countMatches(server.call("EventManagement", "getEvents", "[{}]"), recovered);
        result(server.call("SqlRecoveryManagement", "startSqlRecovery", "[{\"sessionUuid\":\"" + agent + "\",\"paths\":" + pathsAndTarget
                + ",\"scope\":\"SCHEMA_DATA\",\"overwriteBehaviour\":\"RENAME\"}]"));
        String events = "";
        for (int i = 0; i < 240 && StringUtils.countMatches(events, recovered) <= before; i++) {
            Thread.sleep(250);
            events = server.call("EventManagement", "getEvents", "[{}]");
        }
        assertEquals(events, before + 1, StringUtils.countMatches(events, recovered));
    }

    private static <T extends AbstractPluginBackupObject> T backup(T backup, String name) {
        // Callers must have set the savepoint list already, since its first savepoint gets the
        // backup's name.
        backup.setUuid(UUID.randomUUID().toString()).setName(name).setLastUpdated(DateTime.now())
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        backup.getSavepoints().get(0).setName(name);
        return backup;
    }

    private static <T extends AbstractPluginSavepoint> T savepoint(T savepoint) {
        // A random UUID keeps each savepoint distinct; every one is made full and created now.
        savepoint.setUuid(UUID.randomUUID().toString()).setCreated(DateTime.now()).setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
        return savepoint;
    }

    /**
     * Opens the session as the pages do and waits until its open operation has succeeded.
     */
    private static String open(String action, String request) throws Exception {
        // The request becomes the single argument of createSession.
        return succeeded(action, result(server.call(action, "createSession", "[" + request + "]")).getAsJsonObject());
    }

    private static String succeeded(String action, JsonObject created) throws Exception {
        String session = created.get("sessionUuid").getAsString();
        // A session whose open operation fails or runs past a minute stops the test here.
        assertEquals("SUCCEEDED", waitFor(action, session, created.get("operationId").getAsString()));
        return session;
    }

    /**
     * The state of the operation once it has ended, or after a minute.
     */
    private static String waitFor(String action, String session, String operation) throws Exception {
        String state = "";
        // Ends on SUCCEEDED or FAILED or after 240 polls; a state still in progress at that point
        // is returned as read.
        for (int i = 0; i < 240 && !state.equals("SUCCEEDED") && !state.equals("FAILED"); i++) {
            Thread.sleep(250);
            state = result(server.call(action, "getOperationStatus", "[\"" + session + "\",\"" + operation + "\"]"))
                    .getAsJsonObject().get("state").getAsString();
        }
        return state;
    }

    private static JsonArray list(String action, String session, String path, String mode) throws Exception {
        // A null path is concatenated as the JSON literal null, asking for the session's root,
        // while any other path is quoted by json. The third argument is always NORMAL and the
        // fourth is the mode.
        return result(server.call(action, "list", "[\"" + session + "\"," + (path == null ? null : json(path)) + ",\"NORMAL\",\"" + mode
                + "\",null,null]")).getAsJsonObject().getAsJsonArray("items");
    }

    private static JsonObject find(JsonArray items, String name) {
        List<String> names = new ArrayList<>();
        for (JsonElement item : items) {
            // The first item with exactly that name wins; otherwise the error lists every name
            // seen.
            if (name.equals(item.getAsJsonObject().get("name").getAsString())) {
                return item.getAsJsonObject();
            }
            names.add(item.getAsJsonObject().get("name").getAsString());
        }
        throw new AssertionError(name + " not in " + names);
    }

    private static String json(String text) {
        // Gson quotes and escapes the text, so a"b becomes "a\"b" and backslashes in paths
        // survive.
        return new JsonPrimitive(text).toString();
    }

    private static JsonElement result(String answer) {
        JsonObject object = JsonParser.parseString(answer).getAsJsonObject();
        // Every remote answer must be an rpc object; the whole answer becomes the failure message.
        assertEquals(answer, "rpc", object.get("type").getAsString());
        // A call without a result yields JSON null instead of a missing element.
        return object.has("result") ? object.get("result") : JsonParser.parseString("null");
    }

    @Test
    public void activeDirectoryDatabaseListedWithATrailingSlashShowsItsDomain() throws Exception {
        String session = open("ItemRecoveryManagement", machine + ",\"olrSupport\":true,\"appScan\":true,\"appType\":\"MS_AD\"}");
        String database = list("ItemRecoveryManagement", session, null, "APP_ROOT").get(0).getAsJsonObject().get("path").getAsString();
        String domain = list("ItemRecoveryManagement", session, database, "APP_CONTENTS").get(0).getAsJsonObject().get("name").getAsString();
        // Listed in NORMAL mode, the database path with a trailing slash must show the same first
        // domain as its APP_CONTENTS listing.
        assertEquals(domain, list("ItemRecoveryManagement", session, database + "/", "NORMAL").get(0).getAsJsonObject().get("name").getAsString());
    }
}
