/*
 * Runs against one server shared by every test of the class. The ClassRule starts it with an
 * installer profile asking for the onboard transporter and a default repository, and BeforeClass
 * logs in once, so all tests reuse one session and see what earlier tests saved. Each test drives
 * the router through server.call, unwraps answers with result, and polls asynchronous state with
 * waitFor. Helpers create NFS discovery items, wait for a share to be discovered and save NAS
 * backup jobs aimed at the onboard repository; since jobs and shares pile up across tests in any
 * order, count checks read the current totals rather than fixed numbers.
 */
package com.company.product.hypervisors.nas;

import com.company.product.bootstrap.RunningServer;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.globalsearch.facade.query.search.GlobalSearchNasIntegration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The data path of a NAS backup through the router of the running program in emulator mode: the onboard transporter
 * and repository an installer's profile asks for, a second repository made and destroyed, a repository holding backups
 * imported, a NAS share discovered through the emulated transporter, and a backup job of it, whose run the program
 * refuses without a licence; what rests on saved jobs: the self-backup's schedule check, the re-IP rules they use and
 * the overview report.
 */
public class NasBackupJobTest {

    /**
     * Overridden only to write installer.profile in prepare; RunningServer then adds the
     * instance-id URL to this file, because it is the only .profile in userdata.
     */
    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            // The default repository path lies inside the temporary root, so it is deleted along
            // with it.
            FileUtils.writeStringToFile(new File(root, "userdata/installer.profile"), "{\"director\":{\"settings\":{"
                    + "\"system.transporter.onboard.auto.create\":\"true\",\"system.repository.default.create\":\"true\","
                    + "\"system.repository.default.path\":\"" + new File(root, "repositories/onboard").getAbsolutePath() + "\"}}}",
                    StandardCharsets.UTF_8);
        }
    };

    @BeforeClass
    public static void login() throws Exception {
        // Runs once before any test; its session cookie then serves every test through the
        // JVM-wide cookie manager.
        server.loginAsAdmin();
    }

    @Test
    public void onboardTransporterAndRepositoryComeUpAndASecondRepositoryIsCreatedAndDestroyed() throws Exception {
        // onboardRepository already waits until the repository is attached and OK.
        JsonObject onboard = onboardRepository();
        // The whole object is the failure message, so a mismatch shows every field.
        assertEquals(onboard.toString(), "NONE", onboard.get("status").getAsString());
        assertEquals("Onboard transporter", onboard.get("transporterName").getAsString());
        assertEquals("OK", onboard.get("transporterState").getAsString());
        JsonObject transporters = result(server.call("StatisticManagement", "getTransporterSummary", "[]")).getAsJsonObject();
        // Exactly one, since no test in this class adds a transporter.
        assertEquals(1, transporters.get("totalCount").getAsInt());
        assertEquals(0, transporters.get("inaccessibleCount").getAsInt());

        File second = new File(server.getRoot(), "repositories/second");
        // The new repository goes on the onboard transporter; the result is its numeric id.
        long id = result(server.call("BackupManagement", "create", "[{\"name\":\"Second\",\"type\":\"LOCAL\",\"path\":\""
                + second.getAbsolutePath() + "\",\"transporterId\":" + onboard.get("transporterId").getAsLong()
                + ",\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\"}]")).getAsLong();
        // Creation is asynchronous, so the repository is polled until both changeStatus and status
        // are NONE before its state is checked.
        JsonObject repository = waitFor(() -> result(server.call("BackupManagement", "getBackupRepository", "[" + id + "]")).getAsJsonObject(),
                br -> "NONE".equals(br.get("changeStatus").getAsString()) && "NONE".equals(br.get("status").getAsString()));
        assertEquals(repository.toString(), "OK", repository.get("state").getAsString());
        assertTrue(repository.get("attached").getAsBoolean());
        // Checks the disk directly, where the repository emulator writes its metadata into the
        // given path.
        assertTrue("the emulator made the repository in its folder", new File(second, "backup-emulator-metadata.json").isFile());
        assertTrue(repository.get("size").getAsLong() > 0);
        // Only the first 50 repositories are listed, so contains finds Second only within that
        // page.
        String list = server.call("BackupManagement", "getBackupRepositories", "[{\"start\":0,\"limit\":50}]");
        assertTrue(list, list.contains("\"name\":\"Second\""));

        // detached, it has its alarm; attached again, that alarm is dismissed
        assertEquals("rpc", type(server.call("BackupManagement", "detach", "[" + id + "]")));
        // Polls events until the detached alarm for this repository exists and is not dismissed.
        waitFor(() -> detachedAlarm("Second"), alarm -> alarm != null && !alarm.get("dismissed").getAsBoolean());
        assertEquals("rpc", type(server.call("BackupManagement", "attach", "[" + id + "]")));
        // The alarm must already exist here, since the predicate reads it without a null check; a
        // null would throw out of waitFor instead of retrying.
        waitFor(() -> detachedAlarm("Second"), alarm -> alarm.get("dismissed").getAsBoolean());

        // The second argument true asks for the data to be destroyed, which is why the folder is
        // expected to disappear.
        assertEquals("rpc", type(server.call("BackupManagement", "remove", "[" + id + ",true]")));
        // Polls up to 240 times at 250 ms, about 60 s, stopping early once the folder is gone.
        for (int i = 0; i < 240 && second.exists(); i++) {
            Thread.sleep(250);
        }
        assertFalse("removing with destroy leaves no data in the repository's folder", second.exists());
    }

    @Test
    public void aRepositoryHoldingHypervAndNasBackupsIsImportedWithBoth() throws Exception {
        File folder = new File(server.getRoot(), "repositories/imported");
        // the backups as the repository emulator stores them, each with its class
        FileUtils.writeStringToFile(new File(folder, "backup-emulator-metadata.json"), "{\"uuid\":\"imported\",\"objects\":["
                + storedBackup("hyperv.repository.model.HypervPluginBackupObject", "hv-vm", "") + ","
                + storedBackup("nas.model.NasPluginBackupObject", "share", ",\"sourcesSize\":4096") + "]}", StandardCharsets.UTF_8);
        // open rather than create: it takes over an existing folder whose metadata file already
        // lists backups.
        long id = result(server.call("BackupManagement", "open", "[{\"name\":\"Imported\",\"type\":\"LOCAL\",\"path\":\""
                + folder.getAbsolutePath() + "\",\"transporterId\":" + onboardRepository().get("transporterId").getAsLong()
                + ",\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\"}]")).getAsLong();
        JsonObject repository = waitFor(() -> result(server.call("BackupManagement", "getBackupRepository", "[" + id + "]")).getAsJsonObject(),
                br -> "NONE".equals(br.get("changeStatus").getAsString()) && "NONE".equals(br.get("status").getAsString()));
        assertEquals(repository.toString(), "OK", repository.get("state").getAsString());
        // Two, one for each stored object written above; the per-type counts below split them.
        assertEquals(repository.toString(), 2, repository.get("backupCount").getAsLong());
        JsonObject byType = repository.getAsJsonObject("hvTypeBackupCount");
        assertEquals(byType.toString(), 1, byType.get("HYPERV").getAsLong());
        assertEquals(byType.toString(), 1, byType.get("NAS").getAsLong());
    }

    @Test
    public void nasShareIsDiscoveredThroughTheTransporterAndAnUnknownHostIsNot() throws Exception {
        long transporterId = onboardRepository().get("transporterId").getAsLong();
        // localhost resolves, so discovery through the emulated transporter succeeds.
        long id = createShare("localhost", "localhost:/srv/share", transporterId);
        JsonObject share = waitForShare(id, di -> di.get("wasDiscoveredOnce").getAsBoolean());
        assertEquals(share.toString(), "OK", share.get("state").getAsString());
        assertEquals("TRANSPORTER-" + transporterId, share.get("transporterVid").getAsString());
        String fileShareVid = share.get("fileShareVid").getAsString();
        assertTrue(fileShareVid, fileShareVid.startsWith("FILE_SHARE-"));

        // a new path is a change to discover; the share stays the same
        assertEquals("rpc", type(server.call("NasDiscovery", "update", "[{\"vid\":\"NAS_DISCOVERY_ITEM-" + id
                + "\",\"name\":\"localhost\",\"connectionType\":\"NFS\",\"path\":\"localhost:/srv/other\",\"transporterId\":" + transporterId + "}]")));
        // Waits for the update to settle; the fileShareVid must then match the earlier one, so an
        // update keeps the share's identity.
        share = waitForShare(id, di -> "NONE".equals(di.get("changeStatus").getAsString()) && "NONE".equals(di.get("status").getAsString()));
        assertEquals("localhost:/srv/other", share.get("path").getAsString());
        assertEquals(fileShareVid, share.get("fileShareVid").getAsString());

        // The .invalid top-level domain is reserved and never resolves, so the transporter cannot
        // mount this share.
        long bad = createShare("no-such-host.invalid", "no-such-host.invalid:/srv/share", transporterId);
        share = waitForShare(bad, di -> "INACCESSIBLE".equals(di.get("state").getAsString()));
        // Stays CREATE_PENDING because discovery never succeeded, so no fileShareVid is assigned.
        assertEquals("CREATE_PENDING", share.get("changeStatus").getAsString());
        assertFalse(share.has("fileShareVid"));
        assertTrue(share.toString(), share.get("alertDescription").getAsString().contains("cannot be mounted by the transporter Onboard transporter"));
        String list = server.call("NasDiscovery", "getDiscoveryItems", "[]");
        // The item that failed is still listed among the discovery items.
        assertTrue(list, list.contains("\"vid\":\"NAS_DISCOVERY_ITEM-" + bad + "\""));
    }

    @Test
    public void globalSearchNamesTheConnectionTypeOfAShare() {
        // the sub type column of a share holds the ordinal of its connection type
        assertEquals("NFS", new GlobalSearchNasIntegration().getSubTypeString(NasFileShare.CONNECTION_TYPE.NFS.ordinal()));
    }

    @Test
    public void nasBackupJobIsSavedAndItsRunStopsAtTheLicence() throws Exception {
        JsonObject onboard = onboardRepository();
        long shareId = createShare("127.0.0.1", "127.0.0.1:/srv/job", onboard.get("transporterId").getAsLong());
        // Waits only until discovery has assigned the fileShareVid that the job's object refers
        // to.
        String fileShareVid = waitForShare(shareId, di -> di.has("fileShareVid")).get("fileShareVid").getAsString();
        // The repository vid is BACKUP_REPOSITORY- followed by its numeric id.
        String repositoryVid = "BACKUP_REPOSITORY-" + onboard.get("id").getAsLong();

        JsonObject saved = result(server.call("JobManagement", "saveJob", "[{\"name\":\"NAS job\",\"type\":\"BACKUP\",\"hvType\":\"NAS\","
                + "\"targetStorageType\":\"DISK\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"" + fileShareVid
                + "\",\"targetStorageVid\":\"" + repositoryVid + "\"}]}]")).getAsJsonObject();
        assertFalse("without a licence a new NAS job is not licensed", saved.get("licensed").getAsBoolean());
        long jobId = saved.get("jobId").getAsLong();
        JsonObject job = result(server.call("JobManagement", "getJob", "[" + jobId + "]")).getAsJsonObject();
        assertEquals("NAS", job.get("hvType").getAsString());
        JsonObject object = job.getAsJsonArray("objects").get(0).getAsJsonObject();
        assertEquals(fileShareVid, object.get("sourceVid").getAsString());
        assertEquals(repositoryVid, object.get("targetStorageVid").getAsString());

        // The refusal comes back as an answer of type exception, so the raw text is checked here;
        // result() would fail on its rpc assertion.
        String run = server.call("JobManagement", "run", "[{\"jobIds\":[" + jobId + "],\"runType\":\"MANUAL\"}]");
        assertTrue(run, run.contains("\"type\":\"exception\",\"message\":\"This action is not allowed by the license.\""));
        // No run happened, so the onboard repository still holds no backups.
        assertEquals(0, onboardRepository().get("backupCount").getAsLong());
        // Long.MAX_VALUE as spId names a recovery point that cannot exist, since no backup ran.
        String session = server.call("NasRecoveryManagement", "createSession", "[{\"hvType\":\"NAS\",\"id\":" + shareId + ",\"spId\":" + Long.MAX_VALUE + "}]");
        assertTrue(session, session.contains("\"message\":\"The recovery point does not exist.\""));
    }

    @Test
    public void selfBackupScheduleConflictsWithAScheduledJob() throws Exception {
        // Daily at 1:00 AM UTC; the checks below use the same on value, so only the time differs.
        saveNasJob("Nightly job", "{}", "[{\"enabled\":true,\"type\":\"DAILY\",\"startTime\":\"01:00:00 AM\",\"timezone\":\"UTC\",\"on\":127,\"position\":0}]");
        saveNasJob("Unscheduled job", "{}", "[]");
        // true means no conflict
        assertEquals("false", result(server.call("SelfBackupManagement", "checkScheduleConflictsWithJobs",
                "[{\"startTime\":\"01:00:00 AM\",\"timezone\":\"UTC\",\"on\":127}]")).toString());
        // No job saved by any test in this class is scheduled at 1:00 PM, so this time has no
        // conflict.
        assertEquals("true", result(server.call("SelfBackupManagement", "checkScheduleConflictsWithJobs",
                "[{\"startTime\":\"01:00:00 PM\",\"timezone\":\"UTC\",\"on\":127}]")).toString());
    }

    @Test
    public void jobEditorFindsTheSelfBackupConflictOfARunTriggeredByAScheduledJob() throws Exception {
        // The job whose schedule, 2:00 AM UTC, a triggered run inherits.
        long triggering = saveNasJob("Triggering job", "{}", "[{\"enabled\":true,\"type\":\"DAILY\",\"startTime\":\"02:00:00 AM\","
                + "\"timezone\":\"UTC\",\"on\":127,\"position\":0}]");
        // Self-backup placed at the same 2:00 AM UTC time as the triggering job.
        assertEquals("rpc", type(server.call("SelfBackupManagement", "applySettings", "[{\"schedule\":{\"type\":\"DAILY\",\"every\":1,"
                + "\"startTime\":\"02:00:00 AM\",\"timezone\":\"UTC\",\"on\":127},\"retention\":7,\"allRepositories\":true,\"repositoryIds\":[]}]")));
        // true means no conflict; a run after the triggering job is checked at that job's schedule
        assertEquals("false", result(server.call("JobManagement", "checkSchedulesConflictsWithSelfBackup",
                "[\"BACKUP\",[{\"enabled\":true,\"type\":\"TRIGGER\",\"triggerItem\":\"JOB-" + triggering + "\"}]]")).toString());
        // A daily 2:00 PM schedule misses the self-backup's 2:00 AM, so no conflict is found.
        assertEquals("true", result(server.call("JobManagement", "checkSchedulesConflictsWithSelfBackup",
                "[\"BACKUP\",[{\"enabled\":true,\"type\":\"DAILY\",\"startTime\":\"02:00:00 PM\",\"timezone\":\"UTC\",\"on\":127}]]")).toString());
    }

    @Test
    public void reIpRuleThatAJobUsesCannotBeRemoved() throws Exception {
        // The saved rule's id comes back as the result; the job refers to it as RE_IP_RULE-
        // followed by that id.
        long ruleId = result(server.call("ReIpManagement", "save", "[{\"sourceIp\":\"10.0.0.*\",\"sourceSubnetMask\":\"255.255.255.0\","
                + "\"targetIp\":\"10.1.0.*\",\"targetSubnetMask\":\"255.255.255.0\"}]")).getAsLong();
        long jobId = saveNasJob("Re-IP job", "{\"reIpMode\":\"ALWAYS\",\"reIpRuleVidList\":[\"RE_IP_RULE-" + ruleId + "\"]}", "[]");
        JsonObject check = result(server.call("ReIpManagement", "canRemove", "[" + ruleId + "]")).getAsJsonObject();
        assertFalse(check.toString(), check.get("canProceed").getAsBoolean());
        // blockingItems lists what uses the rule; its first entry must be this job's vid.
        assertEquals("JOB-" + jobId, check.getAsJsonArray("blockingItems").get(0).getAsJsonObject().get("vid").getAsString());
    }

    @Test
    public void overviewReportIsMadeInPdfHtmlAndCsvForEveryJob() throws Exception {
        saveNasJob("Reported job", "{}", "[]");
        // total counts every job saved so far by any test, since the server is shared; each report
        // is compared against it.
        JsonObject jobs = result(server.call("JobManagement", "getListJobs", "[{\"start\":0,\"limit\":50}]")).getAsJsonObject();
        int total = jobs.get("total").getAsInt();
        // Report names in the answers below are resolved relative to this folder.
        File reports = new File(server.getRoot(), "userdata/tenants/0/report-data");
        for (String type : new String[]{"PDF", "HTML", "CSV"}) {
            JsonObject report = result(server.call("ReportingManagement", "createOverviewReport", "[0,\"" + type + "\"]")).getAsJsonObject();
            assertEquals(report.toString(), total, report.get("jobCount").getAsInt());
            File file = new File(reports, report.get("report").getAsString());
            if ("CSV".equals(type)) {
                try (ZipFile zip = new ZipFile(file)) {
                    // The CSV report is a zip holding one group CSV plus one per job; with 5 jobs,
                    // for example, it holds 6 entries.
                    assertEquals("the group's CSV and one a job", total + 1, zip.size());
                }
            } else {
                // PDF and HTML files end with the lower-case type; each answer also names an HTML
                // version, which is read next.
                assertTrue(file.getName(), file.getName().endsWith(type.toLowerCase()) && file.length() > 0);
                String html = FileUtils.readFileToString(new File(reports, report.get("htmlReport").getAsString()), StandardCharsets.UTF_8);
                assertTrue("labels, not message keys", html.contains(">File share backup jobs<") && !html.contains("service.reporting."));
                // Only jobs in the first page of 50 from getListJobs are checked for their names.
                for (JsonElement job : jobs.getAsJsonArray("data")) {
                    assertTrue(html.contains(job.getAsJsonObject().get("name").getAsString()));
                }
            }
        }
    }

    /**
     * Each job gets its own new share, named from the job name with spaces turned into hyphens,
     * e.g. Nightly job gives localhost:/srv/Nightly-job; returns the new job id.
     */
    private static long saveNasJob(String name, String options, String schedules) throws Exception {
        long shareId = createShare("localhost", "localhost:/srv/" + name.replace(' ', '-'), onboardRepository().get("transporterId").getAsLong());
        String fileShareVid = waitForShare(shareId, di -> di.has("fileShareVid")).get("fileShareVid").getAsString();
        return result(server.call("JobManagement", "saveJob", "[{\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"NAS\","
                + "\"targetStorageType\":\"DISK\",\"options\":" + options + ",\"schedules\":" + schedules + ",\"objects\":[{\"sourceVid\":\""
                + fileShareVid + "\",\"targetStorageVid\":\"BACKUP_REPOSITORY-" + onboardRepository().get("id").getAsLong() + "\"}]}]"))
                .getAsJsonObject().get("jobId").getAsLong();
    }

    /**
     * Searches the first 50 repositories by name and gives null while it is missing; the predicate
     * then waits until it is attached and OK, so callers get a ready repository or an
     * AssertionError after about 60 s.
     */
    private static JsonObject onboardRepository() throws Exception {
        return waitFor(() -> {
            for (JsonElement br : result(server.call("BackupManagement", "getBackupRepositories", "[{\"start\":0,\"limit\":50}]"))
                    .getAsJsonObject().getAsJsonArray("data")) {
                if ("Onboard repository".equals(br.getAsJsonObject().get("name").getAsString())) {
                    return br.getAsJsonObject();
                }
            }
            return null;
        }, br -> br != null && br.get("attached").getAsBoolean() && "OK".equals(br.get("state").getAsString()));
    }

    /**
     * Scans the first 500 events and returns the first error83 event whose title holds the
     * repository name in quotes, or null if there is none.
     */
    private static JsonObject detachedAlarm(String repository) throws Exception {
        for (JsonElement event : result(server.call("EventManagement", "listEvents", "[{\"filter\":{\"start\":0,\"count\":500}}]"))
                .getAsJsonObject().getAsJsonArray("items")) {
            if ("error83".equals(event.getAsJsonObject().get("name").getAsString())
                    && event.getAsJsonObject().get("title").getAsString().contains("\"" + repository + "\"")) {
                return event.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Builds one object of the emulator's metadata file: a class under the plugin package and one
     * backup with one FULL savepoint; savepointFields is appended inside the savepoint, so it must
     * be empty or begin with a comma.
     */
    private static String storedBackup(String type, String name, String savepointFields) {
        return "{\"type\":\"com.company.product.api.plugin.plugins." + type + "\",\"data\":{\"uuid\":\"" + name + "-backup\",\"name\":\"" + name
                + "\",\"lastUpdated\":\"2024-05-01T10:00:00.000Z\",\"consumedSize\":2048,\"savepoints\":[{\"uuid\":\"" + name
                + "-point\",\"name\":\"" + name + "\",\"created\":\"2024-05-01T10:00:00.000Z\",\"type\":\"FULL\",\"consumedSize\":2048"
                + savepointFields + "}]}}";
    }

    /**
     * The share's name is its host; returns the new discovery item's id.
     */
    private static long createShare(String host, String path, long transporterId) throws Exception {
        return result(server.call("NasDiscovery", "create", "[{\"name\":\"" + host + "\",\"connectionType\":\"NFS\",\"path\":\""
                + path + "\",\"transporterId\":" + transporterId + "}]")).getAsLong();
    }

    private static JsonObject waitForShare(long id, Predicate<JsonObject> done) throws Exception {
        return waitFor(() -> result(server.call("NasDiscovery", "getDiscoveryItem", "[" + id + "]")).getAsJsonObject(), done);
    }

    /**
     * Like a Supplier, but its get may throw the checked exceptions of server.call.
     */
    private interface Call {
        JsonObject get() throws Exception;
    }

    /**
     * Up to 240 polls, 250 ms apart, about 60 s in all; an exception from the call or the
     * predicate ends the wait at once, and on timeout the last answer goes into the
     * AssertionError.
     */
    private static JsonObject waitFor(Call call, Predicate<JsonObject> done) throws Exception {
        JsonObject last = null;
        for (int i = 0; i < 240; i++) {
            last = call.get();
            if (done.test(last)) {
                return last;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("not reached: " + last);
    }

    /**
     * Fails the test unless the answer has type rpc and a result, with the raw answer as the
     * message.
     */
    private static JsonElement result(String answer) {
        JsonObject object = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", object.get("type").getAsString());
        assertNotNull(answer, object.get("result"));
        return object.get("result");
    }

    /**
     * Unlike result, asserts nothing; used where the answer has no result to read.
     */
    private static String type(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().get("type").getAsString();
    }
}
