/*
 * Each test builds a RunningServer with its own folder set and calls before and after by hand in
 * try/finally instead of using it as a rule, then polls the server over HTTPS until it answers.
 * The first test copies only the configuration and the loading application, the second the default
 * set with both applications.
 */
package com.company.product.bootstrap;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server with Bootstrap.main in its own JVM, in a fresh install root holding the
 * shipped tomcat/ files: the "loading" application answers the system state while the server
 * starts, and the "default" application then serves the login page and the router.
 */
public class BootstrapLoadingApplicationTest {

    @Test
    public void loadingApplicationAnswersTheSystemStateOverHttps() throws Throwable {
        // without the "default" application the loading one keeps answering
        RunningServer loading = new RunningServer("tomcat/conf", "tomcat/webapp/loading");
        loading.before();
        try {
            String state = null;
            // Polls every 500 ms for at most 120 rounds, about a minute, and stops early once an
            // answer arrives or the server process dies.
            for (int i = 0; i < 120 && state == null && loading.isAlive(); i++) {
                Thread.sleep(500);
                try {
                    // the address the loading page polls
                    state = loading.request("POST", "/c/openApi", "application/x-www-form-urlencoded", "requestType=GET_SYSTEM_STATE");
                } catch (IOException e) {
                    // not listening yet
                }
            }
            // On failure the message is the server's whole output log, which shows why it never
            // answered.
            assertTrue(loading.readLog(), state != null);
            // The (?s) flag lets .* span line breaks, so the state field may sit anywhere in a
            // multi-line JSON answer.
            assertTrue(state, state.matches("(?s).*\"state\"\\s*:\\s*\"(STARTING|UPDATING|RUNNING)\".*"));
            String page = loading.request("GET", "/", null, null);
            assertTrue(page, page.contains("Product is starting, please wait..."));
        } finally {
            loading.after();
        }
    }

    @Test
    public void defaultApplicationLogsInThroughTheRouter() throws Throwable {
        RunningServer server = new RunningServer();
        server.before();
        try {
            String page = server.waitForLoginPage();
            assertTrue(server.readLog(), server.readLog().contains("The server has started in"));
            assertTrue(page, page.contains("data-credentials-configured=\"false\""));
            // the loading page's poll, now answered by the "default" application, tells it to reload
            String state = server.request("POST", "/c/openApi", "application/x-www-form-urlencoded", "requestType=GET_SYSTEM_STATE");
            assertTrue(state, state.contains("\"state\":\"RUNNING\""));

            // loginAsAdmin first sets the administrator's password, so it needs a fresh install
            // root with no credentials configured, which the page attribute checked above
            // confirms.
            String login = server.loginAsAdmin();
            assertTrue(login, login.contains("\"result\":\"OK\""));
            String user = server.call("AuthenticationManagement", "getLoggedUser", "[]");
            assertTrue(user, user.contains("\"type\":\"rpc\"") && user.contains("\"login\":\"admin\""));
        } finally {
            server.after();
        }
    }
}
