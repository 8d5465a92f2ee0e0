/*
 * Requests pages from a server that the RunningServer class rule starts once, so all three tests
 * share one running instance. Each test first calls waitForLoginPage or loginAsAdmin itself, since
 * JUnit gives no dependable method order. A successful page comes back as HTML text. Any refused
 * request surfaces as an IOException, whose message answerOf returns, e.g. "HTTP 302".
 */
package com.company.product.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.company.product.bootstrap.RunningServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The pages of the web application, in the running program, before and after a login through the router.
 */
public class PagesTest {

    @ClassRule
    public static RunningServer server = new RunningServer();

    @Test
    public void eachPageAnswersWithItsViewOnlyOnceLoggedIn() throws Exception {
        server.waitForLoginPage();
        // Before login a page answers with a redirect instead of its view.
        assertEquals("HTTP 302", answerOf("/c/configuration"));

        // The login answer is JSON text carrying "result":"OK".
        assertTrue(server.loginAsAdmin().contains("\"result\":\"OK\""));

        // Each entry pairs a path with the heading its view must show in the h2 with id view.
        String[][] pages = {
                {"/c/main", "Jobs"},
                {"/c/jobEditor?action=CREATE&jobType=BACKUP", "Job editor"},
                {"/c/overview", "Overview"},
                // without a licence the monitoring page falls back to the overview
                {"/c/monitoring", "Overview"},
                {"/c/tenantEditor", "Tenant editor"},
                {"/c/configuration", "Configuration"},
                {"/c/activities", "Activities"},
                {"/c/calendar", "Calendar"},
                {"/c/globalsearch", "Global search"},
                {"/c/autoUpdating", "Product update"},
                {"/c/bmrCreateBootableMedia", "Bootable media"},
        };
        for (String[] page : pages) {
            String html = server.request("GET", page[0], null, null);
            // The message holds the whole answer, so a failing page shows what came back.
            assertTrue(page[0] + ":\n" + html, html.contains("<h2 id=\"view\">" + page[1] + "</h2>"));
            // Every page is expected to render an applicationUser row in its parameter table.
            assertTrue(page[0], html.contains("<tr><th>applicationUser</th>"));
        }

        // the parameters that a login in the bare metal recovery mode hands on
        String bmr = server.request("GET", "/c/bmr?mode=bmr&mpwd=a%26b&infos=disk0", null, null);
        assertTrue(bmr, bmr.contains("<h2 id=\"view\">Bare metal recovery</h2>"));
        // mpwd=a%26b arrives decoded as a&b and the page escapes it back to a&amp;b in HTML.
        assertTrue(bmr, bmr.contains("<tr><th>mpwd</th><td><pre class=\"value\">a&amp;b</pre>"));
        assertTrue(bmr, bmr.contains("<tr><th>infos</th><td><pre class=\"value\">disk0</pre>"));

        // the multitenancy dashboard is refused while multitenancy is off
        assertEquals("HTTP 500", answerOf("/c/mt"));
    }

    @Test
    public void storedScreenshotIsServedUnderStatic() throws Exception {
        server.waitForLoginPage();
        // The file goes under tenant 0's screenshot-data folder, and the request below must reach
        // it through /c/static/screenshot-data/.
        FileUtils.writeStringToFile(new File(server.getRoot(), "userdata/tenants/0/screenshot-data/shot.png"), "screenshot", StandardCharsets.UTF_8);
        assertEquals("screenshot", server.request("GET", "/c/static/screenshot-data/shot.png", null, null));
        // The server log must not report that anything "is not registered" while the file is
        // served.
        assertFalse(server.readLog(), server.readLog().contains("is not registered"));
    }

    @Test
    public void tenantPathServesThePagesButNotTheApplicationsOwnFiles() throws Exception {
        server.loginAsAdmin();
        String html = server.request("GET", "/t/0/c/main", null, null);
        assertTrue(html, html.contains("<h2 id=\"view\">Jobs</h2>"));
        // The tenant prefix reaches pages, but WEB-INF under it answers 404.
        assertEquals("HTTP 404", answerOf("/t/0/WEB-INF/security.xml"));
    }

    private static String answerOf(String path) throws Exception {
        // fail throws an AssertionError, which the IOException catch below does not take, so a 200
        // answer fails the test; the return null only completes the method.
        try {
            server.request("GET", path, null, null);
            fail(path + " answered 200");
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
