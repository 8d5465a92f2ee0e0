package com.company.product.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server with Bootstrap.main in its own JVM, in a fresh install root holding the
 * shipped tomcat/ files: the "loading" application answers the system state while the server
 * starts, and the "default" application then serves the login page and the router.
 */
public class BootstrapLoadingApplicationTest {

    private static final String BOOTSTRAP = "com.company.product.bootstrap.Bootstrap";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;

    @After
    public void tearDown() throws Exception {
        CookieHandler.setDefault(null);
        if (server != null) {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void loadingApplicationAnswersTheSystemStateOverHttps() throws Exception {
        // runs once Bootstrap is part of the build
        Assume.assumeNoException(catchLinkage());
        int port = startServer("tomcat/conf", "tomcat/webapp/loading");

        String state = null;
        for (int i = 0; i < 120 && state == null && server.isAlive(); i++) {
            Thread.sleep(500);
            try {
                state = request(port, "POST", "/", "application/x-www-form-urlencoded", "requestType=GET_SYSTEM_STATE");
            } catch (Exception e) {
                // not listening yet
            }
        }
        assertTrue(readLog(), state != null);
        assertTrue(state, state.matches("(?s).*\"state\"\\s*:\\s*\"(STARTING|UPDATING|RUNNING)\".*"));

        String page = request(port, "GET", "/", null, null);
        assertTrue(page, page.contains("Product is starting, please wait..."));
    }

    @Test
    public void defaultApplicationLogsInThroughTheRouter() throws Exception {
        Assume.assumeNoException(catchLinkage());
        int port = startServer("tomcat/conf", "tomcat/webapp/loading", "tomcat/webapp/default");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // the loading application sends /c/login to "/" until the default one is installed
        String page = null;
        for (int i = 0; i < 300 && page == null && server.isAlive(); i++) {
            Thread.sleep(500);
            try {
                page = request(port, "GET", "/c/login", null, null);
            } catch (Exception e) {
                // still starting
            }
        }
        assertTrue(readLog(), page != null && readLog().contains("The server has started in"));
        assertTrue(page, page.contains("data-credentials-configured=\"false\""));

        call(port, "AuthenticationManagement", "configureDefaultCredentials", "[{\"username\":\"admin\",\"password\":\"Secret#2024pw\"}]");
        String login = call(port, "AuthenticationManagement", "login", "[\"admin\",\"Secret#2024pw\",false]");
        assertTrue(login, login.contains("\"result\":\"OK\""));
        String user = call(port, "AuthenticationManagement", "getLoggedUser", "[]");
        assertTrue(user, user.contains("\"type\":\"rpc\"") && user.contains("\"login\":\"admin\""));
    }

    private int startServer(String... shippedFolders) throws IOException {
        File root = folder.getRoot();
        for (String shipped : shippedFolders) {
            FileUtils.copyDirectory(new File(shipped), new File(root, shipped));
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FileUtils.writeStringToFile(new File(root, "userdata/config.properties"), "flag.production=false\nwebui.port=" + port + "\n", StandardCharsets.UTF_8);

        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), BOOTSTRAP)
                .directory(root).redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();
        return port;
    }

    private String readLog() throws IOException {
        return FileUtils.readFileToString(new File(folder.getRoot(), "out.log"), StandardCharsets.UTF_8);
    }

    // a call of the router as the pages make it (js/router.js), in the session of the earlier calls
    private static String call(int port, String action, String method, String data) throws Exception {
        int tid = 1;
        String sid = DigestUtils.md5Hex(action + method + tid).toUpperCase();
        return request(port, "POST", "/c/router", "application/json;charset=UTF-8", "{\"action\":\"" + action + "\",\"method\":\"" + method
                + "\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":" + tid + ",\"sid\":\"" + sid + "\"}");
    }

    private static Throwable catchLinkage() {
        try {
            Class.forName(BOOTSTRAP, false, BootstrapLoadingApplicationTest.class.getClassLoader());
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static String request(int port, String method, String path, String contentType, String body) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
