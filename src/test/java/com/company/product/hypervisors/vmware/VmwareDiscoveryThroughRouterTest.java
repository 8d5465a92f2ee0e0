/*
 * Drives the running server through its RPC router as an administrator. It checks how a vCenter
 * described in a JSON file under userdata is discovered, refreshed, reported on, searched, used by
 * jobs and alerts, and removed, and how an S3-compatible endpoint that cannot be reached ends up.
 * The ClassRule writes the description, an installer profile and a foreign repository, then the
 * class setup creates the discovery item whose id and vid every test shares. Tests run in name
 * order and depend on it: later ones expect the machine added by the refresh test, and the alert
 * template and repository left by earlier ones. Every answer is read through result or type, and
 * slow server work is awaited by polling with waitFor.
 */
package com.company.product.hypervisors.vmware;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The discovery items of the hypervisors and object stores through the router of the running program. The vCenter
 * is the vim25 stand-in loaded from the description an installation's user writes (two hosts, two datastores, four
 * machines, the CPU counters of the hosts; a fifth machine is added to it before a refresh): its inventory is stored
 * and refreshed, and the VMware jobs, alerts, reports, search and repositories run on it; the last test removes it.
 * The S3 endpoint is a closed local port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VmwareDiscoveryThroughRouterTest {

    /**
     * JSON of one machine. The first %s is its name, reused through %1$s for its uuids and disk
     * folder, and the second is its host. The third is its datastore, reused through %3$s in the
     * disk's file name and backing. Every machine gets 2 CPUs, 2048 MB and one disk of 10485760 KB
     * (10 GiB), which is the size the search detail later reports.
     */
    private static final String VM = "{\"name\":\"%s\",\"host\":\"%s\",\"datastores\":[\"%s\"],\"networks\":[\"VM Network\"],"
            + "\"config\":{\"uuid\":\"u-%1$s\",\"instanceUuid\":\"i-%1$s\",\"hardware\":{\"numCPU\":2,\"memoryMB\":2048,\"device\":["
            + "{\"_type\":\"VirtualDisk\",\"key\":2000,\"capacityInKB\":10485760,\"backing\":{\"_type\":\"VirtualDiskFlatVer2BackingInfo\","
            + "\"fileName\":\"[%3$s] %1$s/%1$s.vmdk\",\"datastore\":\"%3$s\"}}]}},\"runtime\":{\"powerState\":\"POWERED_ON\"},"
            + "\"summary\":{\"config\":{\"numCpu\":2}}}";
    /**
     * JSON of one host: its name, then the already quoted, comma-separated datastore names, then
     * the raw comma-separated samples of its cpu.usage.AVERAGE counter. All hosts share
     * 68719476736 bytes of memory (2^36, 64 GiB), 2 sockets and 16 cores, which the host report
     * reads back.
     */
    private static final String HOST = "{\"name\":\"%s\",\"datastores\":[%s],\"networks\":[\"VM Network\"],\"runtime\":{\"connectionState\":\"CONNECTED\"},"
            + "\"summary\":{\"hardware\":{\"uuid\":\"hw-%1$s\",\"memorySize\":68719476736,\"cpuMhz\":2400,\"numCpuPkgs\":2,\"numCpuCores\":16}},"
            + "\"counters\":{\"cpu.usage.AVERAGE\":[%s]}}";
    /**
     * JSON of one datastore with its capacity and free space in bytes; %3$d writes the same free
     * space into info as into summary, so both places agree.
     */
    private static final String DATASTORE = "{\"name\":\"%s\",\"summary\":{\"capacity\":%d,\"freeSpace\":%d,\"accessible\":true},\"info\":{\"freeSpace\":%3$d}}";

    /**
     * The server for the whole class; its prepare step writes the files the tests read under the
     * root directory it is given.
     */
    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            // The installer profile switches on automatic creation of the onboard transporter and
            // of a default repository, whose path is made absolute inside the server root. The
            // backup jobs below target BACKUP_REPOSITORY-1, and the repository opened later uses
            // transporter 1.
            FileUtils.writeStringToFile(new File(root, "userdata/installer.profile"), "{\"director\":{\"settings\":{"
                    + "\"system.transporter.onboard.auto.create\":\"true\",\"system.repository.default.create\":\"true\","
                    + "\"system.repository.default.path\":\"" + new File(root, "repositories/onboard").getAbsolutePath() + "\"}}}",
                    StandardCharsets.UTF_8);
            // Writes one datacenter DC1. It has ds1 (1000 GiB, 500 GiB free, since 1000L << 30 is
            // 1000 × 2^30 bytes) and ds2 (2000 GiB, 200 GiB free). One cluster holds esx1.test on
            // both datastores and esx2.test on ds1. The machines are web1, web2, db1 and app1 in
            // that order, which later calls address as VM-1 to VM-4. The long shift keeps the byte
            // counts from overflowing int.
            FileUtils.writeStringToFile(new File(root, "userdata/vsphere/vcenter.test.json"), "{\"datacenters\":[{\"name\":\"DC1\",\"datastores\":["
                    + String.format(DATASTORE, "ds1", 1000L << 30, 500L << 30) + "," + String.format(DATASTORE, "ds2", 2000L << 30, 200L << 30)
                    + "],\"networks\":[{\"name\":\"VM Network\"}],\"clusters\":[{\"name\":\"Cluster1\",\"hosts\":["
                    + String.format(HOST, "esx1.test", "\"ds1\",\"ds2\"", "4000,5000,9500") + "," + String.format(HOST, "esx2.test", "\"ds1\"", "1000")
                    + "]}],\"vms\":[" + String.format(VM, "web1", "esx1.test", "ds1") + "," + String.format(VM, "web2", "esx2.test", "ds1") + ","
                    + String.format(VM, "db1", "esx1.test", "ds2") + "," + String.format(VM, "app1", "esx2.test", "ds1") + "]}]}", StandardCharsets.UTF_8);
            // a repository that another installation left with the backup of a VMware machine in it
            FileUtils.writeStringToFile(new File(root, "repositories/moved/backup-emulator-metadata.json"), "{\"uuid\":\"7f1c2a3e-0000-4000-8000-000000000001\","
                    + "\"objects\":[{\"type\":\"com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject\",\"data\":{"
                    + "\"uuid\":\"9a8b7c6d-0000-4000-8000-000000000001\",\"name\":\"web1\",\"sourceType\":\"VM_BACKUP\",\"isChild\":false,"
                    + "\"childBackupObjectUuids\":[],\"savepoints\":[{\"uuid\":\"5e5e5e5e-0000-4000-8000-000000000001\",\"name\":\"web1\","
                    + "\"created\":\"2026-01-01T10:00:00.000Z\",\"type\":\"FULL\",\"consumedSize\":1048576}]}}]}", StandardCharsets.UTF_8);
        }
    };

    /**
     * Numeric id of the vCenter discovery item, set once by the class setup and read by every test
     * that addresses the item.
     */
    private static long id;
    /**
     * The same item as the router addresses it: the numeric id prefixed with
     * VMWARE_DISCOVERY_ITEM-, used in HypervisorDiscovery calls, node lookups and list checks.
     */
    private static String vid;

    /**
     * Runs once before any test, because every test needs a logged-in session and a vCenter that
     * has been discovered at least once.
     */
    @BeforeClass
    public static void loginAndAddTheVcenter() throws Exception {
        server.loginAsAdmin();
        // The create call answers with the new item's id as its result; these credentials are the
        // ones discovery accepts, as the later create with another password shows.
        id = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc1\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"Pw#1\",\"port\":443}]")).getAsLong();
        vid = "VMWARE_DISCOVERY_ITEM-" + id;
        // Discovery finishes after create has answered, so the setup polls until the item reports
        // wasDiscoveredOnce; otherwise tests reading the inventory could see none of it.
        waitForItem("VmwareDiscovery", id, di -> di.get("wasDiscoveredOnce").getAsBoolean());
    }

    /**
     * Checks the first discovery, the refusal of wrong credentials and of a second item for the
     * same server, and a refresh that picks up a new machine without renumbering the known ones.
     */
    @Test
    public void describedVcenterIsDiscoveredRefreshedAndNotAddedTwice() throws Exception {
        JsonObject item = result(server.call("VmwareDiscovery", "getDiscoveryItem", "[" + id + "]")).getAsJsonObject();
        assertEquals(item.toString(), "OK", item.get("state").getAsString());
        assertEquals("NONE", item.get("changeStatus").getAsString());
        // The item's JSON must begin with host, port and username in this order, so the check also
        // pins the field order of the serialised item.
        assertTrue(item.toString(), item.toString().startsWith("{\"host\":\"vcenter.test\",\"port\":443,\"username\":\"admin@vsphere.local\","));
        String list = server.call("VmwareDiscovery", "getDiscoveryItems", "[]");
        // The list shows each item's vid immediately followed by its name.
        assertTrue(list, list.contains("\"vid\":\"" + vid + "\",\"name\":\"vc1\""));
        // Looks up four vids at once; VMWARE_ESX-2 and VM-4 are esx2.test and app1, the second
        // host and the fourth machine of the description.
        String node = server.call("AlertTemplateManagement", "getAlertTemplateNodes", "[true,[\"" + vid + "\",\"VMWARE_VC-1\",\"VMWARE_ESX-2\",\"VM-4\"]]");
        // The discovery item and the vCenter inventory node both carry the item's name vc1.
        assertTrue(node, node.contains("\"name\":\"vc1\",\"type\":\"VMWARE_DISCOVERY_ITEM\",\"accessible\":true"));
        assertTrue(node, node.contains("\"name\":\"vc1\",\"type\":\"VMWARE_VC\",\"accessible\":true"));
        assertTrue(node, node.contains("\"name\":\"esx2.test\",\"type\":\"VMWARE_ESX\""));
        assertTrue(node, node.contains("\"name\":\"app1\",\"type\":\"VM\""));

        // the same server with another password, and again with the right one
        long bad = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc-bad\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"wrong\",\"port\":443}]")).getAsLong();
        // The wrong password does not make create fail; the item ends up INACCESSIBLE with the
        // reason in alertDescription.
        item = waitForItem("VmwareDiscovery", bad, di -> "INACCESSIBLE".equals(di.get("state").getAsString()));
        assertEquals("The user name or the password is not correct.", item.get("alertDescription").getAsString());
        long twin = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc-twin\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"Pw#1\",\"port\":443}]")).getAsLong();
        // The twin has valid credentials, so the test waits only for an alert to appear; its text
        // names the vid of the item made in the setup.
        item = waitForItem("VmwareDiscovery", twin, di -> di.has("alertDescription"));
        assertTrue(item.toString(), item.get("alertDescription").getAsString().endsWith("already added as " + vid + "."));

        // a machine added to the description is found by the next refresh, and the others keep their ids
        File description = new File(server.getRoot(), "userdata/vsphere/vcenter.test.json");
        // Inserts web3 at the head of the vms array, so by position it would come first. The check
        // below, that app1 stays VM-4 and web3 becomes VM-5, shows machines keep their ids by
        // identity and not by their order in the description.
        FileUtils.writeStringToFile(description, FileUtils.readFileToString(description, StandardCharsets.UTF_8)
                .replace("\"vms\":[", "\"vms\":[" + String.format(VM, "web3", "esx2.test", "ds1") + ","), StandardCharsets.UTF_8);
        // The log may already hold refresh messages, so the test records their count and waits for
        // it to grow, rather than looking for the message itself.
        int refreshed = refreshCount();
        // The refresh call answers at once; the refresh itself shows only in the log.
        assertEquals("rpc", type(server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]")));
        // Polls for at most 240 × 250 ms, 60 seconds, and stops as soon as a new refresh message
        // appears.
        for (int i = 0; i < 240 && refreshCount() == refreshed; i++) {
            Thread.sleep(250);
        }
        // Exactly one more refresh, so the call did not start two.
        assertEquals(refreshed + 1, refreshCount());
        // The refresh must only add machines; the log must not report any known one as gone.
        assertFalse(server.readLog(), server.readLog().contains("no longer on the server"));
        // VM-5 is the id given to web3, the first machine found after the four of the setup.
        node = server.call("AlertTemplateManagement", "getAlertTemplateNodes", "[true,[\"VM-4\",\"VM-5\"]]");
        assertTrue(node, node.contains("\"name\":\"app1\",\"type\":\"VM\",\"accessible\":true"));
        assertTrue(node, node.contains("\"name\":\"web3\",\"type\":\"VM\",\"accessible\":true"));
    }

    /**
     * Saves a CPU alert for both hosts and three monitoring reports, then checks what they compute
     * from the described counters, capacities and memory.
     */
    @Test
    public void hostAlertAndMonitoringReportsReadTheDescribedCountersAndCapacities() throws Exception {
        // the CPU usage of esx1.test averages 61.7 %, that of esx2.test 10 %
        assertEquals("rpc", type(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Busy hosts\",\"description\":\"CPU\","
                + "\"type\":\"HOST\",\"severity\":\"ERROR\",\"hvType\":\"VMWARE\",\"sentMail\":false,\"rules\":[{\"counterType\":\"HOST_AVERAGE_CPU_USAGE\","
                + "\"condition\":\"ABOVE\",\"conditionVal\":50,\"metricUnit\":\"PERCENT\",\"active\":true,\"conditionTime\":0,\"conditionTimeUnit\":\"MINUTE\"}],"
                + "\"containers\":[{\"sourceVid\":\"VMWARE_ESX-1\",\"position\":0},{\"sourceVid\":\"VMWARE_ESX-2\",\"position\":1}],\"excludedVid\":[],\"objects\":[]}]")));
        // Alert history fills in only once the server has evaluated the template, so this polls
        // until at least one entry exists.
        JsonObject history = waitFor(() -> result(server.call("AlertHistoryManagement", "listAlertHistory", "[{\"hvType\":\"VMWARE\",\"start\":0,\"limit\":10}]"))
                .getAsJsonObject(), h -> h.get("total").getAsInt() > 0);
        // esx2.test's only sample, 1000, is about a sixth of esx1.test's mean of (4000 + 5000 +
        // 9500) / 3 = 6166.7, and only esx1.test is above the 50 % threshold.
        assertTrue(history.toString(), history.toString().contains("\"sourceName\":\"esx1.test\""));
        assertFalse(history.toString(), history.toString().contains("esx2.test"));

        // Reports are numbered in save order as MONITORING_REPORT-1 to -3, which the calls below
        // address; no test sorting earlier saves a report.
        saveReport("Infra", "INFRASTRUCTURE", "\"containers\":[{\"sourceVid\":\"VMWARE_VC-1\",\"position\":0}],\"objects\":[]");
        saveReport("Stores", "DATASTORE", "\"containers\":[],\"objects\":[{\"sourceVid\":\"VMWARE_DATASTORE-1\",\"position\":0},"
                + "{\"sourceVid\":\"VMWARE_DATASTORE-2\",\"position\":1}]");
        JsonObject summary = waitFor(() -> result(server.call("MonitoringReportManagement", "getReportSummary", "[\"MONITORING_REPORT-1\",\"VMWARE\"]"))
                .getAsJsonObject(), r -> r.get("countVCenters").getAsInt() > 0);
        // countVms is 5, not 4, because the refresh test, which sorts before this one, added web3.
        assertEquals("{\"countVCenters\":1,\"countDataCenters\":1,\"countClusters\":1,\"countHosts\":2,\"countVms\":5}", summary.toString());
        String datastores = waitFor(() -> result(server.call("MonitoringReportManagement", "getMonitoringReportDatastores",
                "[{\"reportVid\":\"MONITORING_REPORT-2\",\"hvType\":\"VMWARE\",\"filter\":{\"start\":0,\"limit\":10}}]")).getAsJsonObject(),
                r -> r.get("total").getAsInt() > 0).toString();
        // ds1 has 500 of 1000 GiB free, so (1000 − 500) / 1000 gives 50.0 % used, and the capacity
        // is printed with a thousands separator.
        assertTrue(datastores, datastores.contains("\"datastoreName\":\"ds1\",\"capacityPrettyBytes\":\"1,000 GB\",\"freeSpacePrettyBytes\":\"500 GB\",\"percentUsedSpace\":50.0"));
        // ds2: (2000 − 200) / 2000 gives 90.0 % used.
        assertTrue(datastores, datastores.contains("\"datastoreName\":\"ds2\",\"capacityPrettyBytes\":\"2,000 GB\",\"freeSpacePrettyBytes\":\"200 GB\",\"percentUsedSpace\":90.0"));
        saveReport("Host", "HOST", "\"containers\":[{\"sourceVid\":\"VMWARE_ESX-1\",\"position\":0}],\"objects\":[]");
        JsonObject host = waitFor(() -> result(server.call("MonitoringReportManagement", "getReportSummary", "[\"MONITORING_REPORT-3\",\"VMWARE\"]"))
                .getAsJsonObject(), r -> r.has("hostName"));
        // esx1.test holds web1 and db1, hence countVms 2; the memory is the raw byte count 2^36.
        assertEquals("{\"hostName\":\"esx1.test\",\"socketCount\":2,\"coreCount\":16,\"memorySize\":68719476736,\"countVms\":2}", host.toString());
        // the report's document shows the memory as the infrastructure report shows sizes
        String range = "\"filter%1$d\":\"DAY\",\"fromDate%1$d\":\"" + Instant.now().minus(1, ChronoUnit.DAYS) + "\",\"toDate%1$d\":\"" + Instant.now() + "\"";
        // The range template fills filter, fromDate and toDate for indexes 1 and 2, giving both
        // ranges of the request the last day as ISO-8601 instants.
        String page = server.call("MonitoringReportManagement", "createReport", "[{\"vid\":\"MONITORING_REPORT-3\",\"hvType\":\"VMWARE\","
                + "\"clientTimeOffsetToUtc\":0,\"exportType\":\"HTML\"," + String.format(range, 1) + "," + String.format(range, 2) + "}]");
        // 68719476736 bytes is 64 × 2^30, printed as 64 GB in the HTML table.
        assertTrue(page, page.contains("<td>64 GB</td>"));
    }

    /**
     * Builds overview reports in three formats and checks that a backup job, a replication job and
     * the VMware datastores appear in each.
     */
    @Test
    public void overviewReportListsAVmwareJobAndItsMachines() throws Exception {
        // jobId is kept as a JsonElement so it can be spliced back unchanged into the removal
        // call.
        JsonElement job = result(server.call("JobManagement", "saveJob", "[{\"name\":\"Reported VMware job\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"DISK\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"targetStorageVid\":\"BACKUP_REPOSITORY-1\"},"
                + "{\"sourceVid\":\"VM-2\",\"targetStorageVid\":\"BACKUP_REPOSITORY-1\"}]}]")).getAsJsonObject().get("jobId");
        // a replication job's target is a datastore, which the VMware reporting integration shows
        JsonElement replication = result(server.call("JobManagement", "saveJob", "[{\"name\":\"Reported replication\",\"type\":\"REPLICATION\","
                + "\"hvType\":\"VMWARE\",\"targetStorageType\":\"NEW_VM\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"VM-3\","
                + "\"targetVid\":\"VMWARE_ESX-2\",\"targetStorageVid\":\"VMWARE_DATASTORE-1\",\"targetName\":\"db1_replica\"}]}]")).getAsJsonObject().get("jobId");
        // jobCount must equal the total over all jobs the list reports, including any left by
        // earlier tests.
        int total = result(server.call("JobManagement", "getListJobs", "[{\"start\":0,\"limit\":50}]")).getAsJsonObject().get("total").getAsInt();
        // Report files are written under tenant 0's report-data folder, under the names the create
        // call returns.
        File reports = new File(server.getRoot(), "userdata/tenants/0/report-data");
        for (String type : new String[]{"PDF", "HTML", "CSV"}) {
            JsonObject report = result(server.call("ReportingManagement", "createOverviewReport", "[0,\"" + type + "\"]")).getAsJsonObject();
            assertEquals(report.toString(), total, report.get("jobCount").getAsInt());
            if ("CSV".equals(type)) {
                // The CSV report is a zip; all its entries are concatenated, so the checks do not
                // depend on which file holds which row.
                try (ZipFile zip = new ZipFile(new File(reports, report.get("report").getAsString()))) {
                    StringBuilder csv = new StringBuilder();
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        csv.append(IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8));
                    }
                    // indexOf > 0 only requires each row to appear after the first character; N/A
                    // follows each machine name.
                    assertTrue(csv.toString(), csv.indexOf("web1,N/A") > 0 && csv.indexOf("web2,N/A") > 0 && csv.indexOf("db1,N/A") > 0);
                    // ds1's free space reads 500 GB (50%) free of 1,000 GB, the same 500 of 1000
                    // GiB as in the monitoring report.
                    assertTrue(csv.toString(), csv.indexOf(",ds1,\"500 GB (50%) free of 1,000 GB\"") > 0);
                }
            } else {
                // The PDF and HTML answers both name an htmlReport file, which is read for the job
                // names and headings.
                String html = FileUtils.readFileToString(new File(reports, report.get("htmlReport").getAsString()), StandardCharsets.UTF_8);
                assertTrue(html, html.contains("Reported VMware job") && html.contains("Reported replication"));
                assertTrue(html, html.contains("<h2>VMware datastores</h2>"));
                assertTrue(html, html.contains("<h3>ds1</h3>") && html.contains("<h3>Onboard repository</h3>"));
            }
        }
        // Removes both jobs, so later tests that count the jobs of VM-1 see only their own.
        for (JsonElement saved : new JsonElement[]{job, replication}) {
            assertEquals("rpc", type(server.call("JobManagement", "remove", "[" + saved + ",true]")));
        }
    }

    /**
     * Opens the folder written by prepare as a local repository and checks that its single VMware
     * backup is counted and listed.
     */
    @Test
    public void repositoryHoldingAVmwareBackupIsRead() throws Exception {
        long repositoryId = result(server.call("BackupManagement", "open", "[{\"name\":\"Moved\",\"type\":\"LOCAL\",\"path\":\""
                + new File(server.getRoot(), "repositories/moved").getAbsolutePath() + "\",\"transporterId\":1,\"compression\":\"FAST\"}]")).getAsLong();
        // The repository's state is read only after changeStatus and status both report NONE,
        // since opening it goes on after the call has answered.
        JsonObject repository = waitFor(() -> result(server.call("BackupManagement", "getBackupRepository", "[" + repositoryId + "]")).getAsJsonObject(),
                r -> "NONE".equals(r.get("changeStatus").getAsString()) && "NONE".equals(r.get("status").getAsString()));
        assertEquals(repository.toString(), "OK", repository.get("state").getAsString());
        // One entry under VMWARE, from the single web1 object in the metadata file.
        assertEquals("{\"VMWARE\":1}", repository.get("hvTypeBackupCount").toString());
        String objects = server.call("BackupManagement", "getBackupObjects", "[{\"start\":0,\"limit\":50}]");
        assertTrue(objects, objects.contains("\"name\":\"web1\",\"hvType\":\"VMWARE\",\"sourceType\":\"VM_BACKUP\""));
    }

    /**
     * Saves a site recovery job with start, stop, failover and failback actions on VM-1 and VM-2,
     * and reads each action back in the same order.
     */
    @Test
    public void siteRecoveryJobWithVmwareActionsOnTwoMachinesSavesAndReadsBack() throws Exception {
        String objects = "\"containers\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"position\":0,\"mappings\":[]},{\"sourceVid\":\"VM-2\",\"position\":1,\"mappings\":[]}]";
        StringBuilder actions = new StringBuilder();
        // Each pair is an action type and the infix of its details property; start and stop share
        // StartStopVm, so both send siteRecoveryStartStopVmActionDetails.
        String[][] types = {{"VMWARE_START_VM", "StartStopVm"}, {"VMWARE_STOP_VM", "StartStopVm"}, {"VMWARE_FAILOVER", "Failover"}, {"VMWARE_FAILBACK", "Failback"}};
        for (int i = 0; i < types.length; i++) {
            // The first element gets no leading comma; every action gets its loop index as
            // position and the same two-machine details.
            actions.append(i == 0 ? "" : ",").append("{\"type\":\"").append(types[i][0]).append("\",\"hvType\":\"VMWARE\",\"enabled\":true,\"position\":").append(i)
                    .append(",\"siteRecovery").append(types[i][1]).append("ActionDetails\":{").append(objects).append("}}");
        }
        JsonElement job = result(server.call("JobManagement", "saveJob", "[{\"name\":\"VMware site recovery\",\"type\":\"SITE_RECOVERY\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"NEW_VM\",\"options\":{},\"schedules\":[],\"objects\":[],\"actions\":[" + actions + "]}]")).getAsJsonObject().get("jobId");
        JsonObject saved = result(server.call("JobManagement", "getJob", "[" + job + "]")).getAsJsonObject();
        for (int i = 0; i < types.length; i++) {
            // Reading by index relies on the saved actions coming back in position order.
            JsonObject action = saved.getAsJsonArray("actions").get(i).getAsJsonObject();
            assertEquals(types[i][0], action.get("type").getAsString());
            String read = action.getAsJsonObject("siteRecovery" + types[i][1] + "ActionDetails").getAsJsonArray("objects").toString();
            assertTrue(read, read.contains("\"sourceVid\":\"VM-1\"") && read.contains("\"sourceVid\":\"VM-2\""));
        }
        assertEquals("rpc", type(server.call("JobManagement", "remove", "[" + job + ",true]")));
    }

    /**
     * Mixes a wait action and a run-job action with VMware start and stop actions, checks the hv
     * types set on save, then edits the wait time.
     */
    @Test
    public void siteRecoveryJobWithGenericActionsBesideVmwareOnesSavesAndIsEdited() throws Exception {
        JsonElement backup = result(server.call("JobManagement", "saveJob", "[{\"name\":\"Started by site recovery\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"DISK\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"targetStorageVid\":\"BACKUP_REPOSITORY-1\"}]}]"))
                .getAsJsonObject().get("jobId");
        // Details shared by the start and stop actions, naming VM-1 and VM-2.
        String vms = "{\"containers\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"position\":0,\"mappings\":[]},{\"sourceVid\":\"VM-2\",\"position\":1,\"mappings\":[]}]}";
        // the generic actions carry no hv type, as the VMware stop action
        JsonElement job = result(server.call("JobManagement", "saveJob", "[{\"name\":\"Mixed site recovery\",\"type\":\"SITE_RECOVERY\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"NEW_VM\",\"options\":{},\"schedules\":[],\"objects\":[],\"actions\":["
                + "{\"type\":\"VMWARE_START_VM\",\"hvType\":\"VMWARE\",\"enabled\":true,\"siteRecoveryStartStopVmActionDetails\":" + vms + "},"
                + "{\"type\":\"WAIT\",\"enabled\":true,\"siteRecoveryWaitActionDetails\":{\"timeToWait\":5,\"timeToWaitType\":\"MINUTE\"}},"
                + "{\"type\":\"RUN_JOB\",\"enabled\":true,\"siteRecoveryRunStopJobActionDetails\":{\"jobVidList\":[\"JOB-" + backup + "\"]}},"
                + "{\"type\":\"VMWARE_STOP_VM\",\"enabled\":true,\"siteRecoveryStartStopVmActionDetails\":" + vms + "}]}]")).getAsJsonObject().get("jobId");
        JsonObject saved = result(server.call("JobManagement", "getJob", "[" + job + "]")).getAsJsonObject();
        StringBuilder read = new StringBuilder();
        for (JsonElement action : saved.getAsJsonArray("actions")) {
            // Each action becomes "type:hvType " with a trailing space, which the expected string
            // below keeps.
            read.append(action.getAsJsonObject().get("type").getAsString()).append(':').append(action.getAsJsonObject().get("hvType").getAsString()).append(' ');
        }
        // The stop action was sent without an hvType, like the generic ones, yet reads back as
        // VMWARE, while WAIT and RUN_JOB read back as NONE.
        assertEquals("VMWARE_START_VM:VMWARE WAIT:NONE RUN_JOB:NONE VMWARE_STOP_VM:VMWARE ", read.toString());
        // The run-job action's list still holds the backup job's vid, JOB- followed by its numeric
        // id.
        assertEquals("[\"JOB-" + backup + "\"]", saved.getAsJsonArray("actions").get(2).getAsJsonObject()
                .getAsJsonObject("siteRecoveryRunStopJobActionDetails").get("jobVidList").toString());

        // Edits the fetched job in place and saves the whole object back, as a client edits a job.
        saved.getAsJsonArray("actions").get(1).getAsJsonObject().getAsJsonObject("siteRecoveryWaitActionDetails").addProperty("timeToWait", 10);
        assertEquals("rpc", type(server.call("JobManagement", "saveJob", "[" + saved + "]")));
        JsonObject edited = result(server.call("JobManagement", "getJob", "[" + job + "]")).getAsJsonObject();
        assertEquals(10, edited.getAsJsonArray("actions").get(1).getAsJsonObject().getAsJsonObject("siteRecoveryWaitActionDetails").get("timeToWait").getAsInt());
        // Still four actions: saving the fetched job updates its actions and adds none.
        assertEquals(4, edited.getAsJsonArray("actions").size());
        // Removes the site recovery job first, then the backup job its RUN_JOB action names.
        for (JsonElement removed : new JsonElement[]{job, backup}) {
            assertEquals("rpc", type(server.call("JobManagement", "remove", "[" + removed + ",true]")));
        }
    }

    @Test
    public void realTimeReplicationJobKeepsItsEditedNameAndOptionsAndIsRemoved() throws Exception {
        // A real-time replication object names its target host in targetLuVid, where the
        // REPLICATION jobs here use targetVid.
        JsonElement job = result(server.call("JobManagement", "saveJob", "[{\"name\":\"web1_rt\",\"type\":\"REAL_TIME_REPLICATION\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"NEW_VM\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"targetLuVid\":\"VMWARE_ESX-2\","
                + "\"targetStorageVid\":\"VMWARE_DATASTORE-1\",\"targetName\":\"web1_rt_replica\"}]}]")).getAsJsonObject().get("jobId");
        // The fetched job is edited and saved back whole, so the save must keep the objects it
        // carries.
        JsonObject dto = result(server.call("JobManagement", "getJob", "[" + job + "]")).getAsJsonObject();
        dto.addProperty("name", "web1 real-time");
        dto.getAsJsonObject("options").addProperty("networkAccelerationMode", "AUTO");
        assertEquals("rpc", type(server.call("JobManagement", "saveJob", "[" + dto + "]")));
        JsonObject saved = result(server.call("JobManagement", "getJob", "[" + job + "]")).getAsJsonObject();
        assertEquals("web1 real-time", saved.get("name").getAsString());
        assertEquals("AUTO", saved.getAsJsonObject("options").get("networkAccelerationMode").getAsString());
        // the removal reads the job's objects to delete their journals
        assertEquals("rpc", type(server.call("JobManagement", "remove", "[" + job + ",false]")));
        // The removal must not log Not an entity while it reads the objects.
        assertFalse(server.readLog(), server.readLog().contains("Not an entity"));
    }

    @Test
    public void vmwareJobsAreSavedUnlicensedAndTheirMachinesFoundBySearch() throws Exception {
        JsonObject backup = result(server.call("JobManagement", "saveJob", "[{\"name\":\"VMware backup\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\","
                + "\"targetStorageType\":\"DISK\",\"options\":{},\"schedules\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"targetStorageVid\":\"BACKUP_REPOSITORY-1\"},"
                + "{\"sourceVid\":\"VM-2\",\"targetStorageVid\":\"BACKUP_REPOSITORY-1\"}]}]")).getAsJsonObject();
        assertFalse("without a licence a new job is not licensed", backup.get("licensed").getAsBoolean());
        JsonObject replication = result(server.call("JobManagement", "saveJob", "[{\"name\":\"VMware replication\",\"type\":\"REPLICATION\","
                + "\"hvType\":\"VMWARE\",\"targetStorageType\":\"NEW_VM\",\"options\":{},\"schedules\":[],\"objects\":["
                + "{\"sourceVid\":\"VM-1\",\"targetVid\":\"VMWARE_ESX-2\",\"targetStorageVid\":\"VMWARE_DATASTORE-1\",\"targetName\":\"web1_replica\"},"
                + "{\"sourceVid\":\"VM-3\",\"targetVid\":\"VMWARE_ESX-2\",\"targetStorageVid\":\"VMWARE_DATASTORE-1\",\"targetName\":\"db1_replica\"}]}]")).getAsJsonObject();
        // The replication job is saved unlicensed too.
        assertFalse(replication.get("licensed").getAsBoolean());
        // Both jobs go in one run request, and the answer must carry the license refusal.
        String run = server.call("JobManagement", "run", "[{\"jobIds\":[" + backup.get("jobId") + "," + replication.get("jobId") + "],\"runType\":\"MANUAL\"}]");
        assertTrue(run, run.contains("\"message\":\"This action is not allowed by the license.\""));

        // Only web1 matches, and as a protected item it has id 1, the first machine of the
        // description.
        String found = server.call("GlobalSearchManagement", "search", "[{\"filterCategories\":[\"PROTECTED_ITEM\"],\"searchRegExp\":\"web1\",\"limit\":10}]");
        assertTrue(found, found.contains("\"items\":[{\"id\":1,\"name\":\"web1\",\"category\":\"PROTECTED_ITEM\",\"type\":\"VM\",\"hvType\":\"VMWARE\"}]"));
        JsonObject detail = result(server.call("GlobalSearchManagement", "getDetail", "[\"VM-1\",\"PROTECTED_ITEM\",0]")).getAsJsonObject();
        // size and allocatedSize are 10485760, the capacityInKB given to every machine's disk.
        assertEquals("{\"datastores\":[\"ds1\"],\"networks\":[],\"host\":\"esx1.test\",\"size\":10485760,\"allocatedSize\":10485760}",
                detail.get("itemInfo").toString());
        // Exactly two jobs reference VM-1, because every earlier test removed the jobs it saved on
        // that machine.
        assertEquals(2, detail.getAsJsonArray("jobs").size());
        for (JsonElement job : new JsonElement[]{backup.get("jobId"), replication.get("jobId")}) {
            assertEquals("rpc", type(server.call("JobManagement", "remove", "[" + job + ",true]")));
        }
    }

    /**
     * Removes the vCenter with all its inventory and checks that the item, its nodes and its
     * refresh are gone.
     */
    @Test
    public void whenTheVcenterIsRemovedItsInventoryGoes() throws Exception {
        // canRemove must allow the removal before remove is called with REMOVE_ALL.
        String check = server.call("HypervisorDiscovery", "canRemove", "[\"" + vid + "\"]");
        assertTrue(check, check.contains("\"canProceed\":true"));
        assertEquals("rpc", type(server.call("HypervisorDiscovery", "remove", "[\"" + vid + "\",\"REMOVE_ALL\"]")));
        String list = server.call("VmwareDiscovery", "getDiscoveryItems", "[]");
        assertFalse(list, list.contains("\"" + vid + "\""));
        String node = server.call("AlertTemplateManagement", "getAlertTemplateNodes", "[true,[\"VMWARE_VC-1\"]]");
        // The node lookup answers with a not-found message in place of the node.
        assertTrue(node, node.contains("The item VMWARE_VC-1 was not found in the inventory."));
        String refresh = server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]");
        // Refreshing the removed vid is answered as an exception with the message No item.
        assertTrue(refresh, refresh.contains("\"type\":\"exception\",\"message\":\"No item.\""));
    }

    @Test
    public void s3CompatibleStorageThatCannotBeReachedEndsInaccessibleWithTheReason() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at the end of the block
        // leaves nothing of this test listening there, so the endpoint cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String endpoint = "https://localhost:" + port;
        // This local id hides the class field; it is the S3 item's id.
        long id = result(server.call("S3CompatibleDiscovery", "create", "[{\"name\":\"s3a\",\"endpoint\":\"" + endpoint
                + "\",\"regions\":[\"us-east-1\"],\"accessKey\":\"AK1\",\"secretAccessKey\":\"SK1\",\"isAcceptNewCertificateAutomatically\":true}]")).getAsLong();
        // Like the vCenter, the S3 item reaches its state after create has answered, so its state
        // is polled.
        JsonObject item = waitForItem("S3CompatibleDiscovery", id, di -> "INACCESSIBLE".equals(di.get("state").getAsString()));
        assertEquals("Cannot add the S3-compatible storage", item.get("alertTitle").getAsString());
        assertTrue(item.toString(), item.get("alertDescription").getAsString().startsWith("The storage cannot be reached"));
        String list = server.call("S3CompatibleDiscovery", "getDiscoveryItems", "[]");
        // After the failure the list still holds the item with its endpoint, access key and
        // region.
        assertTrue(list, list.contains("\"endpoint\":\"" + endpoint + "\",\"accessKey\":\"AK1\",\"regions\":[\"us-east-1\"]"));
        String connect = server.call("S3CompatibleInventoryManagement", "connect", "[{\"endpoint\":\"" + endpoint + "\",\"name\":\"s3a\"}]");
        // A direct connect to the same endpoint fails with its own message.
        assertTrue(connect, connect.contains("\"message\":\"Cannot connect to the S3-compatible storage.\""));
    }

    /**
     * Counts how often the refresh message for vc1 appears in the whole server log.
     */
    private static int refreshCount() throws Exception {
        // split with limit -1 keeps trailing empty strings, so n occurrences always yield n + 1
        // pieces, even when the log ends with the message; two refreshes, for example, give three
        // pieces and a count of 2.
        return server.readLog().split("The inventory of \"vc1\" is refreshed\\.", -1).length - 1;
    }

    /**
     * Saves a VMware monitoring report of the given type with the given containers and objects
     * JSON. Its DAY window runs from one day before now to one day after, and the save must answer
     * rpc.
     */
    private static void saveReport(String name, String type, String items) throws Exception {
        assertEquals("rpc", type(server.call("MonitoringReportManagement", "save", "[{\"name\":\"" + name + "\",\"description\":\"\",\"hvType\":\"VMWARE\","
                + "\"type\":\"" + type + "\"," + items + ",\"excludedVid\":[],\"isSentMail\":false,\"dateType\":\"DAY\","
                + "\"fromDate\":\"" + Instant.now().minus(1, ChronoUnit.DAYS) + "\",\"toDate\":\"" + Instant.now().plus(1, ChronoUnit.DAYS) + "\"}]")));
    }

    /**
     * Polls getDiscoveryItem of the given discovery action for the item id until done accepts the
     * answer.
     */
    private static JsonObject waitForItem(String action, long id, Predicate<JsonObject> done) throws Exception {
        return waitFor(() -> result(server.call(action, "getDiscoveryItem", "[" + id + "]")).getAsJsonObject(), done);
    }

    /**
     * Like Supplier, but get may throw the checked exceptions of server.call.
     */
    private interface Call {
        JsonObject get() throws Exception;
    }

    /**
     * Runs call up to 360 times with 250 ms pauses, about 90 seconds in all, and returns the first
     * answer that done accepts.
     */
    private static JsonObject waitFor(Call call, Predicate<JsonObject> done) throws Exception {
        JsonObject last = null;
        for (int i = 0; i < 360; i++) {
            // The call is repeated on each pass, so every check sees a fresh answer.
            last = call.get();
            if (done.test(last)) {
                return last;
            }
            Thread.sleep(250);
        }
        // The last answer goes into the failure message to show how far the server got.
        throw new AssertionError("not reached: " + last);
    }

    /**
     * Parses a router answer, asserts that its type is rpc, with the whole answer as the message
     * if not, and returns its result element.
     */
    private static com.google.gson.JsonElement result(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", json.get("type").getAsString());
        return json.get("result");
    }

    /**
     * Returns only an answer's type, for calls whose result is not needed; the tests compare it
     * with rpc, and read exception from refused calls.
     */
    private static String type(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().get("type").getAsString();
    }

    /**
     * Saves a host alert template and a machine alert template, and checks that one sourceName
     * filter finds both.
     */
    @Test
    public void alertTemplatesOfHostsAndOfMachinesAreBothFoundBySourceName() throws Exception {
        // %s takes the counter type; the host and machine templates share the rest of the rule.
        String rule = "\"rules\":[{\"counterType\":\"%s\",\"condition\":\"ABOVE\",\"conditionVal\":99,\"metricUnit\":\"PERCENT\",\"active\":true,"
                + "\"conditionTime\":0,\"conditionTimeUnit\":\"MINUTE\"}],\"excludedVid\":[]";
        assertEquals("rpc", type(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Hosts by name\",\"type\":\"HOST\","
                + "\"severity\":\"ERROR\",\"hvType\":\"VMWARE\",\"sentMail\":false," + String.format(rule, "HOST_AVERAGE_CPU_USAGE")
                + ",\"containers\":[{\"sourceVid\":\"VMWARE_ESX-1\",\"position\":0}],\"objects\":[]}]")));
        assertEquals("rpc", type(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Machines by name\",\"type\":\"VM\","
                + "\"severity\":\"ERROR\",\"hvType\":\"VMWARE\",\"sentMail\":false," + String.format(rule, "VM_AVERAGE_CPU_USAGE")
                + ",\"containers\":[],\"objects\":[{\"sourceVid\":\"VM-1\",\"position\":0}]}]")));
        // "1" names the host esx1.test and the machine web1
        JsonObject found = result(server.call("AlertTemplateManagement", "listAlertTemplates", "[{\"hvType\":\"VMWARE\",\"filter\":{\"start\":0,"
                + "\"count\":10,\"criteria\":[{\"name\":\"sourceName\",\"type\":\"EQ\",\"values\":[\"1\"]}]}}]")).getAsJsonObject();
        // Exactly two, one host template and one machine template; this test sorts first, so no
        // other template exists yet.
        assertEquals(found.toString(), 2, found.get("total").getAsInt());
        StringBuilder vids = new StringBuilder();
        for (JsonElement template : found.getAsJsonArray("data")) {
            // get("vid") yields the JSON string with its quotes, so joining with commas gives the
            // elements of a JSON array.
            vids.append(vids.length() == 0 ? "" : ",").append(template.getAsJsonObject().get("vid"));
        }
        // Deletes both templates, so the later alert tests start without them.
        assertEquals("rpc", type(server.call("AlertTemplateManagement", "deleteAlertTemplate", "[[" + vids + "],\"VMWARE\"]")));
    }

    @Test
    public void hostAlertTemplateWithoutActiveRulesLeavesTheOtherAlertsRaised() throws Exception {
        String histories = "[{\"hvType\":\"VMWARE\",\"start\":0,\"limit\":1}]";
        // The number of alert history entries already raised; limit 1 is enough, since only total
        // is read.
        int raised = result(server.call("AlertHistoryManagement", "listAlertHistory", histories)).getAsJsonObject().get("total").getAsInt();
        // Saves a host template for esx2.test whose only rule is inactive; the wait below then
        // needs the total to grow by at least two, as the Busy hosts template saved earlier keeps
        // raising esx1.test.
        assertEquals("rpc", type(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Switched off\",\"type\":\"HOST\","
                + "\"severity\":\"CAUTION\",\"hvType\":\"VMWARE\",\"sentMail\":false,\"rules\":[{\"counterType\":\"HOST_AVERAGE_CPU_USAGE\","
                + "\"condition\":\"ABOVE\",\"conditionVal\":1,\"metricUnit\":\"PERCENT\",\"active\":false,\"conditionTime\":0,\"conditionTimeUnit\":\"MINUTE\"}],"
                + "\"containers\":[{\"sourceVid\":\"VMWARE_ESX-2\",\"position\":0}],\"excludedVid\":[],\"objects\":[]}]")));
        // the busy host of the template saved before is raised again at the next passes
        waitFor(() -> result(server.call("AlertHistoryManagement", "listAlertHistory", histories)).getAsJsonObject(),
                h -> h.get("total").getAsInt() > raised + 1);
    }

    @Test
    public void searchForReplicasWithoutTextFindsNoMachineWithoutId() throws Exception {
        // the repository opened before holds a backup savepoint, which belongs to no replica
        String found = server.call("GlobalSearchManagement", "search", "[{\"filterCategories\":[\"REPLICA\"],\"searchRegExp\":\"\",\"limit\":10}]");
        // The REPLICA group must come back with an empty item list, with no entry for the
        // savepoint.
        assertEquals(found, "[{\"category\":\"REPLICA\",\"name\":\"REPLICA\",\"items\":[]}]",
                result(found).getAsJsonObject().getAsJsonArray("groupItems").toString());
    }
}
