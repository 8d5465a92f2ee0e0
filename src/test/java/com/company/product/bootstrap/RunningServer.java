/*
 * Starts the program as a separate JVM for a JUnit test class and talks to it over HTTPS. before()
 * builds a temporary install root from copied shipped folders, picks a free port, writes
 * config.properties, lets a subclass add installer files through prepare, rewrites the install
 * profile, then launches Bootstrap with the test's own classpath and sends its output to out.log.
 * after() kills that process and deletes the root. The request helpers rely on the JVM-wide cookie
 * manager installed in before(), so the session that loginAsAdmin opens carries over to later call
 * and request invocations until after() removes it.
 */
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
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server started with Bootstrap.main in its own JVM, in emulator mode, in a fresh install root holding the
 * shipped tomcat/ files; calls reach it over HTTPS in one session, the router calls as the pages make them (js/router.js).
 */
public class RunningServer extends ExternalResource {

    /**
     * Main class run in the child JVM; it is found on the test's own classpath, which is passed
     * with -cp.
     */
    public static final String BOOTSTRAP = "com.company.product.bootstrap.Bootstrap";
    /**
     * The password loginAsAdmin sets for the first administrator and then logs in with.
     */
    public static final String ADMIN_PASSWORD = "Secret#2024pw";

    /**
     * Paths relative to the test's working directory, each copied under the same relative path
     * into the install root.
     */
    private final String[] shippedFolders;
    /**
     * Set by before() and deleted by after(); null until before() has run.
     */
    private File root;
    private Process server;
    /**
     * Read from a probe socket and written into config.properties as webui.port; every request
     * goes to localhost on it.
     */
    private int port;

    public RunningServer(String... shippedFolders) {
        // With no arguments the three default folders are copied; passing any folder replaces the
        // whole default set rather than adding to it.
        this.shippedFolders = shippedFolders.length > 0 ? shippedFolders
                : new String[]{"tomcat/conf", "tomcat/webapp/loading", "tomcat/webapp/default"};
    }

    @Override
    protected void before() throws Throwable {
        // A fresh temporary directory for each rule run, so each test class starts with no
        // leftover userdata.
        root = Files.createTempDirectory("server").toFile();
        for (String shipped : shippedFolders) {
            FileUtils.copyDirectory(new File(shipped), new File(root, shipped));
        }
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before prepare, so an override can see this file and replace it.
        FileUtils.writeStringToFile(new File(root, "userdata/config.properties"), "flag.production=false\nwebui.port=" + port + "\n", StandardCharsets.UTF_8);
        // Runs after the config is written and before the profile is read, so a profile a subclass
        // writes here is the one that gets the setting below.
        prepare(root);
        // as the README's start, the installer's profile points the cloud instance-ID lookup at this machine
        File[] profiles = new File(root, "userdata").listFiles((dir, name) -> name.endsWith(".profile"));
        // With no profile, install.profile is created.
        File profile = profiles.length > 0 ? profiles[0] : new File(root, "userdata/install.profile");
        // A missing profile starts from empty settings; an existing one must hold
        // director.settings as an object, otherwise the chain yields null and the next line
        // throws.
        JsonObject settings = JsonParser.parseString(profile.exists() ? FileUtils.readFileToString(profile, StandardCharsets.UTF_8)
                : "{\"director\":{\"settings\":{}}}").getAsJsonObject().getAsJsonObject("director").getAsJsonObject("settings");
        settings.addProperty("system.metadata.ec2.instance.id.url", "http://localhost/latest/meta-data/instance-id");
        // The file is rewritten with only director.settings, so any other keys the profile had
        // outside settings are dropped.
        FileUtils.writeStringToFile(profile, "{\"director\":{\"settings\":" + settings + "}}", StandardCharsets.UTF_8);
        // the server's temporary files (scripts it runs among them) stay in its install root
        new File(root, "tmp").mkdirs();
        // Uses the same java binary and classpath as the test JVM; the working directory is the
        // install root so relative paths resolve there, and stderr is merged into out.log, which
        // readLog returns.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + new File(root, "tmp"), "-cp",
                System.getProperty("java.class.path"), BOOTSTRAP)
                .directory(root).redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();
        // Installed JVM-wide with ACCEPT_ALL so the session cookie from login is sent on every
        // later connection this test JVM opens.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Adds what an installer leaves in the install root before the first start; nothing by default.
     */
    protected void prepare(File root) throws IOException {
    }

    @Override
    protected void after() {
        // Cleared first so cookies from this server do not reach a later rule's server.
        CookieHandler.setDefault(null);
        if (server != null) {
            try {
                // waitFor blocks until the process has ended so the root is not deleted while it
                // still writes files; on interrupt the flag is restored and the root is deleted
                // anyway.
                server.destroyForcibly().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        FileUtils.deleteQuietly(root);
    }

    public File getRoot() {
        return root;
    }

    public int getPort() {
        return port;
    }

    public boolean isAlive() {
        // Throws NullPointerException if called before before() has started the process.
        return server.isAlive();
    }

    public String readLog() throws IOException {
        return FileUtils.readFileToString(new File(root, "out.log"), StandardCharsets.UTF_8);
    }

    /**
     * Waits until the "default" application serves the login page (the loading one sends /c/login to "/" until then).
     */
    public String waitForLoginPage() throws Exception {
        // Up to 300 tries, each after a 500 ms sleep, so about 150 s at most; the loop also stops
        // once the process dies, and the log then goes into the exception.
        for (int i = 0; i < 300 && server.isAlive(); i++) {
            Thread.sleep(500);
            try {
                // Any non-200 answer, such as the redirect from the loading application, surfaces
                // as an IOException from requestBytes and is retried.
                return request("GET", "/c/login", null, null);
            } catch (IOException e) {
                // still starting
            }
        }
        throw new IllegalStateException("the login page never answered:\n" + readLog());
    }

    /**
     * Sets the first administrator's password, as the first-run page does, and logs in with it.
     */
    public String loginAsAdmin() throws Exception {
        waitForLoginPage();
        // Must come before login, since login uses the password set here.
        call("AuthenticationManagement", "configureDefaultCredentials", "[{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}]");
        return call("AuthenticationManagement", "login", "[\"admin\",\"" + ADMIN_PASSWORD + "\",false]");
    }

    public String call(String action, String method, String data) throws Exception {
        // tid is always 1 and sid is the upper-case MD5 hex of action, method and tid joined, e.g.
        // of AuthenticationManagementlogin1; data is inserted verbatim, so it must already be a
        // JSON array literal.
        int tid = 1;
        String sid = DigestUtils.md5Hex(action + method + tid).toUpperCase();
        return request("POST", "/c/router", "application/json;charset=UTF-8", "{\"action\":\"" + action + "\",\"method\":\"" + method
                + "\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":" + tid + ",\"sid\":\"" + sid + "\"}");
    }

    public String request(String method, String path, String contentType, String body) throws Exception {
        // A null body sends no request body; text is encoded and decoded as UTF-8.
        return new String(requestBytes(method, path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public byte[] requestBytes(String method, String path, String contentType, byte[] body) throws Exception {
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
        // Redirects are returned, not followed, so they fail the 200 check below.
        connection.setInstanceFollowRedirects(false);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // Only 200 is accepted; any other code, including 3xx, becomes an IOException carrying the
        // code, which waitForLoginPage treats as not started yet.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
