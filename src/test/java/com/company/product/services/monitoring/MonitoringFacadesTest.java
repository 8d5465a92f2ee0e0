/*
 * Calls facades of one RunningServer by action and method name with JSON argument arrays. The
 * server is shared by every test in the class and logged in once as admin. Each answer goes
 * through result(), which asserts an rpc envelope and returns its result member. Data one test
 * saves, such as alert templates, mail settings or the monitoring report, stays on the server for
 * the tests after it. createReport posts to the router directly because that answer is raw report
 * bytes. receiveOneMail plays a minimal SMTP server for the test-email check.
 */
package com.company.product.services.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The overview, global search, reports, alert templates, notifications, self-backup, maintenance and product
 * information facades, through the router of a running server.
 */
public class MonitoringFacadesTest {

    /**
     * A class rule, so one server serves all tests of the class; prepare writes two files under
     * its root.
     */
    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            // the onboard transporter's certificate and key, as its installer leaves them beside the program
            FileUtils.writeStringToFile(new File(root, "transporter/certificate.pem"), "certificate", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(root, "transporter/bhsvc.id"), "key", StandardCharsets.UTF_8);
        }
    };

    @BeforeClass
    public static void login() throws Exception {
        // Runs once before all tests, so every later call uses the session this login opens.
        server.loginAsAdmin();
    }

    @Test
    public void overviewCountsTheDaysAndItemsOfTheInstallation() throws Exception {
        JsonObject summary = result(server.call("StatisticManagement", "getSummaryStatistic", "[]")).getAsJsonObject();
        // An installation with no jobs reports zero job instances.
        assertEquals(0, summary.getAsJsonObject("job").get("numberInstance").getAsInt());
        // Asks for 7 days up to the given moment; the seventh and last entry is the day before
        // that moment, so the end day itself is not included.
        JsonArray days = result(server.call("StatisticManagement", "getJobStatusInLastXDays", "[7,\"2026-03-10T00:00:00.000Z\",0]"))
                .getAsJsonObject().getAsJsonArray("list");
        assertEquals(7, days.size());
        assertTrue(days.toString(), days.get(6).getAsJsonObject().get("date").getAsString().startsWith("2026-03-09"));
    }

    @Test
    public void globalSearchRunsOverEveryCategory() throws Exception {
        JsonArray groups = result(server.call("GlobalSearchManagement", "search", "[{\"filterCategories\":[\"BACKUP\",\"BACKUP_REPOSITORY\","
                + "\"JOB_GROUP\",\"PHYSICAL_MACHINE_AGENT\",\"PROTECTED_ITEM\",\"REPLICA\",\"TAPE_CARTRIDGE\",\"TAPE_DEVICE\",\"TRANSPORTER\","
                + "\"UNPROTECTED_ITEM\",\"VM_AGENT\"],\"searchRegExp\":\"web\",\"limit\":10}]")).getAsJsonObject().getAsJsonArray("groupItems");
        // Eleven categories are asked for, and one group comes back for each.
        assertEquals(11, groups.size());
    }

    @Test
    public void overviewReportIsRenderedToPdfAndHtml() throws Exception {
        // The answer names the report file, which lies in tenant 0's report-data folder under the
        // server root.
        JsonObject pdf = result(server.call("ReportingManagement", "createOverviewReport", "[0,\"PDF\"]")).getAsJsonObject();
        File pdfFile = new File(server.getRoot(), "userdata/tenants/0/report-data/" + pdf.get("report").getAsString());
        // ISO-8859-1 maps every byte to one char, so binary PDF content reads as text without
        // error and the header check works.
        assertTrue(pdfFile.getPath(), FileUtils.readFileToString(pdfFile, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertEquals(0, pdf.get("jobCount").getAsInt());

        JsonObject html = result(server.call("ReportingManagement", "createOverviewReport", "[0,\"HTML\"]")).getAsJsonObject();
        String page = FileUtils.readFileToString(new File(server.getRoot(), "userdata/tenants/0/report-data/" + html.get("report").getAsString()),
                StandardCharsets.UTF_8);
        // the time stamp of the page in the system's date format
        String day = new DateTime(DateTimeZone.UTC).toString("MMMM d");
        // The page must show the current UTC day as month name and day number followed by " at ",
        // and the UTC offset label.
        assertTrue(page, page.contains(day + " at ") && page.contains("(UTC +00:00)"));
    }

    @Test
    public void monitoringReportInHtmlHoldsTheTextOfItsPdf() throws Exception {
        // Saves an empty infrastructure report without objects; the test then takes the first
        // entry of the list as that report.
        result(server.call("MonitoringReportManagement", "save", "[{\"name\":\"Empty overview\",\"description\":\"\",\"hvType\":\"VMWARE\","
                + "\"type\":\"INFRASTRUCTURE\",\"containers\":[],\"objects\":[],\"excludedVid\":[],\"isSentMail\":false,\"dateType\":\"DAY\","
                + "\"fromDate\":\"2026-03-09T00:00:00.000Z\",\"toDate\":\"2026-03-10T00:00:00.000Z\"}]"));
        String vid = result(server.call("MonitoringReportManagement", "list", "[{\"hvType\":\"VMWARE\",\"filter\":{\"start\":0,\"count\":10}}]"))
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("vid").getAsString();
        // %s receives the export type, so both exports use the same report and offset.
        String request = "[{\"vid\":\"" + vid + "\",\"hvType\":\"VMWARE\",\"clientTimeOffsetToUtc\":0,\"exportType\":\"%s\"}]";
        // Text of the first PDF page only.
        String pdf = new PdfTextExtractor(new PdfReader(createReport(String.format(request, "PDF")))).getTextFromPage(1);
        String html = Jsoup.parse(new String(createReport(String.format(request, "HTML")), StandardCharsets.UTF_8)).body().text();
        assertTrue(pdf, pdf.contains("vCenter servers"));
        // All whitespace is removed from both texts, so line breaks and spacing differences don't
        // count; every other character of the PDF page must appear, in order, in the HTML.
        assertTrue(html, html.replaceAll("\\s", "").contains(pdf.replaceAll("\\s", "")));
    }

    @Test
    public void alertTemplatesAreSavedListedDisabledAndDeleted() throws Exception {
        // The first template has severity ERROR and one CPU rule; the second has severity CAUTION
        // and no rules.
        result(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"High CPU\",\"emailAddress\":\"ops@example.com\","
                + "\"sentMail\":true,\"type\":\"HOST\",\"severity\":\"ERROR\",\"rules\":[{\"condition\":\"ABOVE\",\"conditionTimeUnit\":\"MINUTE\","
                + "\"conditionVal\":90,\"counterType\":\"HOST_AVERAGE_CPU_USAGE\",\"metricUnit\":\"PERCENT\",\"active\":true,\"conditionTime\":5}],"
                + "\"containers\":[],\"objects\":[],\"excludedVid\":[],\"hvType\":\"VMWARE\"}]"));
        result(server.call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"Datastore full\",\"emailAddress\":\"\",\"type\":\"DATASTORE\","
                + "\"severity\":\"CAUTION\",\"rules\":[],\"containers\":[],\"objects\":[],\"excludedVid\":[],\"hvType\":\"VMWARE\"}]"));

        // The severity filter matches only the first template.
        JsonArray errors = templates("\"criteria\":[{\"name\":\"severity\",\"type\":\"IN\",\"values\":[\"ERROR\"]}]");
        assertEquals(1, errors.size());
        String vid = errors.get(0).getAsJsonObject().get("vid").getAsString();
        JsonObject template = result(server.call("AlertTemplateManagement", "getAlertTemplate", "[\"" + vid + "\",\"VMWARE\"]")).getAsJsonObject();
        assertEquals("HOST_AVERAGE_CPU_USAGE", template.getAsJsonArray("rules").get(0).getAsJsonObject().get("counterType").getAsString());

        result(server.call("AlertTemplateManagement", "updateAlertTemplateState", "[{\"vid\":\"" + vid + "\",\"hvType\":\"VMWARE\",\"state\":\"DISABLED\"}]"));
        // Sorted by name ascending, "Datastore full" comes first, so index 1 holds the template
        // just disabled.
        JsonArray all = templates("\"sort\":\"name\",\"sortAsc\":true");
        assertEquals("Datastore full", all.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("DISABLED", all.get(1).getAsJsonObject().get("state").getAsString());

        // Delete takes a list of vids plus the hypervisor type.
        result(server.call("AlertTemplateManagement", "deleteAlertTemplate", "[[\"" + vid + "\"],\"VMWARE\"]"));
        assertEquals(1, templates("\"sort\":\"name\"").size());
    }

    @Test
    public void testEmailGoesToTheSmtpServerOfTheSettings() throws Exception {
        // Port 0 lets the system choose a free port, and the settings then point to
        // smtp.getLocalPort().
        try (ServerSocket smtp = new ServerSocket(0)) {
            StringBuilder mail = new StringBuilder();
            // The listener takes the one connection on its own thread, so the test thread can make
            // the call while it is being answered.
            Thread listener = new Thread(() -> receiveOneMail(smtp, mail));
            listener.start();
            String settings = "{\"host\":\"localhost\",\"port\":" + smtp.getLocalPort() + ",\"from\":\"director@example.com\","
                    + "\"to\":\"ops@example.com\",\"connectionEncryption\":\"NONE\"}";
            JsonObject reply = result(server.call("MessageNotificationManagement", "sendTestEmail", "[" + settings + "]")).getAsJsonObject();
            assertTrue(reply.toString(), reply.get("success").getAsBoolean());
            // Waits at most ten seconds; mail is read afterwards even if the listener has not
            // finished.
            listener.join(10000);
            // The recipient in RCPT TO and the Subject header show the message went through this
            // socket.
            assertTrue(mail.toString(), mail.toString().contains("RCPT TO:<ops@example.com>") && mail.toString().contains("Subject: Test email"));

            // The same settings are then stored, after which isConfigured must answer true.
            result(server.call("MessageNotificationManagement", "setEmailSettings", "[" + settings + "]"));
            assertTrue(result(server.call("MessageNotificationManagement", "isConfigured", "[]")).getAsBoolean());
        }
    }

    @Test
    public void selfBackupScheduleIsAppliedAndShownInTheCalendar() throws Exception {
        result(server.call("SelfBackupManagement", "applySettings", "[{\"schedule\":{\"type\":\"DAILY\",\"every\":1,\"startTime\":\"03:30:00 AM\","
                + "\"timezone\":\"Etc/UTC\",\"on\":127},\"retention\":7,\"allRepositories\":true,\"repositoryIds\":[]}]"));
        assertEquals(7, result(server.call("SelfBackupManagement", "getSelfBackupInfo", "[]")).getAsJsonObject().get("retention").getAsInt());

        // A two-day window starting at the beginning of tomorrow in UTC.
        DateTime from = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(1);
        JsonArray events = result(server.call("CalendarManagement", "getCalendarEvents", "[\"" + from + "\",\"" + from.plusDays(2) + "\",0,10]"))
                .getAsJsonObject().getAsJsonArray("data");
        // A daily schedule gives one event per day in the window.
        assertEquals(2, events.size());
        // The first event starts 3 h 30 min after the window start, the scheduled time.
        assertEquals(from.plusHours(3).plusMinutes(30).getMillis(), DateTime.parse(events.get(0).getAsJsonObject().get("startDate").getAsString()).getMillis());
        // Called without result() because the answer is expected to be a FeatureNotLicensed error,
        // not an rpc result.
        String run = server.call("SelfBackupManagement", "startBackup", "[{\"repositoryIds\":[1]}]");
        assertTrue(run, run.contains("FeatureNotLicensed"));
    }

    @Test
    public void exportBundleHoldsTheConfigurationAndTheDatabase() throws Exception {
        result(server.call("MaintenanceManagement", "createExportBundle", "[{\"async\":true,\"online\":true,\"target\":\"FILE\",\"clientTimeOffsetToUtc\":0}]"));
        String state = null;
        // Polls every 500 ms up to 120 times, about a minute, stopping early at SUCCEEDED or
        // FAILED; any other state after the last poll fails the next assertion.
        for (int i = 0; i < 120 && !"SUCCEEDED".equals(state) && !"FAILED".equals(state); i++) {
            Thread.sleep(500);
            state = result(server.call("MaintenanceManagement", "getExportState", "[]")).getAsJsonObject().get("state").getAsString();
        }
        assertEquals("SUCCEEDED", state);
        // Zip entry names are stored as plain text and the archive starts with PK, so both paths
        // can be found in the string.
        String zip = server.call("MaintenanceManagement", "downloadExportBundle", "[]");
        assertTrue(zip.startsWith("PK") && zip.contains("tenants/0/userdata-settings/config.properties")
                && zip.contains("tenants/0/database-settings/product01.h2.db"));
    }

    @Test
    public void productInformationBrandingAndCertificate() throws Exception {
        JsonObject version = result(server.call("ConfigurationInfoManagement", "getInstanceInfo", "[]")).getAsJsonObject().getAsJsonObject("productVersion");
        assertEquals("10.11.0", version.get("version").getAsString());
        JsonObject certificate = result(server.call("SSLCertificateManagement", "getCurrentCertificate", "[]")).getAsJsonObject();
        // The certificate is issued to the company named in the product version info.
        assertEquals(version.get("company").getAsString(), certificate.get("issuedTo").getAsString());
        // More than 3600 days of validity remain.
        assertTrue(certificate.toString(), certificate.get("expireDays").getAsInt() > 3600);

        // Colour and opacity are sent as strings, and reading the colour back checks it kept that
        // form.
        result(server.call("BrandingManagement", "saveConfiguration", "[{\"headerFooterColor\":\"10,20,30\",\"headerFooterOpacity\":\"0.5\"}]"));
        JsonObject branding = result(server.call("BrandingManagement", "getConfiguration", "[]")).getAsJsonObject();
        assertEquals("10,20,30", branding.get("headerFooterColor").getAsString());
    }

    private static byte[] createReport(String data) throws Exception {
        // sid is the upper-case MD5 hex of the action name, the method name and 1 joined, and tid
        // is 1.
        return server.requestBytes("POST", "/c/router", "application/json;charset=UTF-8", ("{\"action\":\"MonitoringReportManagement\","
                + "\"method\":\"createReport\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":1,\"sid\":\""
                + DigestUtils.md5Hex("MonitoringReportManagementcreateReport1").toUpperCase() + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray templates(String filter) throws Exception {
        // Lists the first ten VMWARE templates; the argument is spliced into the filter object, so
        // it must be JSON members without braces.
        return result(server.call("AlertTemplateManagement", "listAlertTemplates", "[{\"hvType\":\"VMWARE\",\"filter\":{\"start\":0,\"count\":10," + filter + "}}]"))
                .getAsJsonObject().getAsJsonArray("data");
    }

    private static JsonElement result(String answer) {
        JsonObject response = JsonParser.parseString(answer).getAsJsonObject();
        // The whole answer is the failure message, so an answer of any other type fails here
        // rather than at a later missing member.
        assertEquals(answer, "rpc", response.get("type").getAsString());
        return response.get("result");
    }

    /**
     * Answers one SMTP session, keeping the commands and the message.
     */
    public static void receiveOneMail(ServerSocket smtp, StringBuilder mail) {
        try (Socket socket = smtp.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            // Greets first, since an SMTP client waits for a 220 before sending anything.
            out.print("220 localhost\r\n");
            out.flush();
            boolean data = false;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Every line is kept, commands and message body alike.
                mail.append(line).append('\n');
                if (data) {
                    // Inside the message only a line holding a single dot ends it and gets 250;
                    // other body lines get no reply.
                    data = !line.equals(".");
                    if (!data) {
                        out.print("250 OK\r\n");
                    }
                } else if (line.startsWith("DATA")) {
                    data = true;
                    // 354 tells the client to send the message body.
                    out.print("354 go on\r\n");
                } else if (line.startsWith("QUIT")) {
                    // QUIT is answered with 221 and ends the session, which closes the socket.
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                } else {
                    // Any other command, such as HELO, MAIL FROM or RCPT TO, is accepted with 250.
                    out.print("250 OK\r\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            // An I/O error is appended to mail, so the test's assertion message shows it.
            mail.append(e);
        }
    }
}
