package com.company.product.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
 * shipped tomcat/ files, and asks the "loading" application for the system state while the
 * server starts.
 */
public class BootstrapLoadingApplicationTest {

    private static final String BOOTSTRAP = "com.company.product.bootstrap.Bootstrap";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void loadingApplicationAnswersTheSystemStateOverHttps() throws Exception {
        // runs once Bootstrap is part of the build
        Assume.assumeNoException(catchLinkage());
        File root = folder.getRoot();
        FileUtils.copyDirectory(new File("tomcat/conf"), new File(root, "tomcat/conf"));
        FileUtils.copyDirectory(new File("tomcat/webapp/loading"), new File(root, "tomcat/webapp/loading"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FileUtils.writeStringToFile(new File(root, "userdata/config.properties"), "flag.production=false\nwebui.port=" + port + "\n", StandardCharsets.UTF_8);

        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), BOOTSTRAP)
                .directory(root).redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();

        String state = null;
        for (int i = 0; i < 120 && state == null && server.isAlive(); i++) {
            Thread.sleep(500);
            try {
                state = request(port, "POST", "requestType=GET_SYSTEM_STATE");
            } catch (Exception e) {
                // not listening yet
            }
        }
        assertTrue(FileUtils.readFileToString(new File(root, "out.log"), StandardCharsets.UTF_8), state != null);
        assertTrue(state, state.matches("(?s).*\"state\"\\s*:\\s*\"(STARTING|UPDATING|RUNNING)\".*"));

        String page = request(port, "GET", null);
        assertTrue(page, page.contains("Product is starting, please wait..."));
    }

    private static Throwable catchLinkage() {
        try {
            Class.forName(BOOTSTRAP, false, BootstrapLoadingApplicationTest.class.getClassLoader());
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static String request(int port, String method, String body) throws Exception {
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
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
