/*
 * Drives the running program through its RPC calls against real local storage servers. Two moto
 * servers run as child processes, one plain and one with TLS, each seeded with its own buckets by
 * HTTP PUT before any test runs. Tests create accounts, ask for refreshes and read the results;
 * since discovery runs in the background, each step waits for a count of state lines in the
 * program's log before reading the item. The rule writes the profile and starts the program, and
 * the class setup then starts the storage and logs in, so every call goes to a running server.
 */
package com.company.product.hypervisors.s3compatible;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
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
import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Object storage accounts through the router of the running program in emulator mode: an S3-compatible server on
 * this machine (moto's, started here over HTTP and over HTTPS with its own self-signed certificate) is discovered and
 * refreshed again, also limited to us-east-1, and a Wasabi account, whose host the installer's profile points at a
 * closed port here, is refreshed, checked and removed.
 */
public class ObjectStorageDiscoveryTest {

    /**
     * A port found free at class load with nothing started on it, so every Wasabi connection is
     * refused and the account ends INACCESSIBLE.
     */
    private static final int CLOSED_PORT = freePort();
    private static Process plainStorage;
    private static Process tlsStorage;
    private static int plainPort;
    private static int tlsPort;

    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            FileUtils.writeStringToFile(new File(root, "userdata/installer.profile"), "{\"director\":{\"settings\":{"
                    + "\"system.wasabi.override.hostname\":\"localhost:" + CLOSED_PORT + "\"}}}", StandardCharsets.UTF_8);
        }
    };

    @BeforeClass
    public static void startStorage() throws Exception {
        plainPort = freePort();
        tlsPort = freePort();
        // Each server gets different buckets, so an account's bucket list shows which server it
        // reached.
        plainStorage = startStorage(plainPort, false, "alpha", "beta");
        tlsStorage = startStorage(tlsPort, true, "gamma", "delta");
        // Login comes after the storage is up and before any test calls the program.
        server.loginAsAdmin();
    }

    @AfterClass
    public static void stopStorage() throws InterruptedException {
        for (Process storage : new Process[]{plainStorage, tlsStorage}) {
            // A process is null when startStorage failed before it was assigned.
            if (storage != null) {
                // Waits for each process to end after killing it.
                storage.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    public void anS3CompatibleAccountOverHttpStaysOkThroughRefreshes() throws Exception {
        // An empty regions string gives "regions":[], and a null pinned key leaves the field out.
        long id = createAccount("plain", "http://localhost:" + plainPort, "", null);
        assertOkThroughTwoRefreshes(id, "alpha", "beta");
    }

    @Test
    public void anS3CompatibleAccountLimitedToUsEast1StaysOkThroughRefreshes() throws Exception {
        // the server answers the location of a bucket in us-east-1 with no region, which the client reads as "US"
        long id = createAccount("east", "http://localhost:" + plainPort, "\"us-east-1\"", null);
        assertOkThroughTwoRefreshes(id, "alpha", "beta");
    }

    @Test
    public void anS3CompatibleAccountOverHttpsWithASelfSignedCertificateIsDiscoveredAfterConnect() throws Exception {
        // by IP address, which the certificate doesn't name: the endpoint is checked by its pinned key
        String endpoint = "https://127.0.0.1:" + tlsPort;
        // connect reports the certificate the endpoint presents; its pinnedKey is passed to
        // create, so the account accepts that certificate.
        JsonObject certificate = rpc(server.call("S3CompatibleInventoryManagement", "connect", "[{\"name\":\"tls\",\"endpoint\":\"" + endpoint + "\"}]"))
                .getAsJsonObject("result");
        assertTrue(certificate.toString(), certificate.get("available").getAsBoolean());
        long id = createAccount("tls", endpoint, "", certificate.get("pinnedKey").getAsString());
        assertOkThroughTwoRefreshes(id, "gamma", "delta");
    }

    @Test
    public void anS3CompatibleAccountWhoseCertificateDoesNotMatchItsPinnedKeyIsInaccessibleWithAnAlert() throws Exception {
        long id = createAccount("changed", "https://localhost:" + tlsPort, "", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        // The first discovery has to end INACCESSIBLE because the certificate check fails and new
        // certificates are not accepted automatically.
        waitForLog("[S3_COMPATIBLE_DISCOVERY_ITEM-" + id + "] The S3-compatible storage is now in the state INACCESSIBLE", 1);
        JsonObject account = rpc(server.call("S3CompatibleDiscovery", "getDiscoveryItem", "[" + id + "]")).getAsJsonObject("result");
        // The failure is reported as an alert whose description names the exception class.
        assertEquals(account.toString(), "Cannot add the S3-compatible storage", account.get("alertTitle").getAsString());
        assertTrue(account.toString(), account.get("alertDescription").getAsString().contains("S3CompatibleExpiredCertificateException"));
    }

    @Test
    public void aWasabiAccountIsRefreshedCheckedAndRemoved() throws Exception {
        long id = rpc(server.call("WasabiDiscovery", "create", "[{\"name\":\"wasabi\",\"type\":\"WASABI\",\"regions\":[\"us-east-1\"],"
                + "\"accessKey\":\"AKIDWASABI\",\"secretAccessKey\":\"secret\"}]")).get("result").getAsLong();
        String vid = "WASABI_DISCOVERY_ITEM-" + id;
        // The first discovery fails against the closed port.
        waitForLog("[" + vid + "] The Wasabi account is now in the state INACCESSIBLE", 1);
        rpc(server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]"));
        // A count of 2 proves the refresh ran a second discovery.
        waitForLog("[" + vid + "] The Wasabi account is now in the state INACCESSIBLE", 2);

        // Removal must be allowed even while the account is inaccessible.
        JsonObject check = rpc(server.call("HypervisorDiscovery", "canRemove", "[\"" + vid + "\"]")).getAsJsonObject("result");
        assertTrue(check.toString(), check.get("canProceed").getAsBoolean());
        // Removes the item with the KEEP option.
        rpc(server.call("HypervisorDiscovery", "remove", "[\"" + vid + "\",\"KEEP\"]"));
        String items = server.call("WasabiDiscovery", "getDiscoveryItems", "[]");
        // After removal the Wasabi item list is empty.
        assertTrue(items, items.contains("\"items\":[]"));
    }

    private static long createAccount(String name, String endpoint, String regions, String pinnedKey) throws Exception {
        // The JSON is built by concatenation with no escaping, so names, endpoints and keys must
        // hold no quotes; regions goes in raw and must be quoted JSON strings or empty, and
        // automatic acceptance of new certificates is always off.
        String answer = server.call("S3CompatibleDiscovery", "create", "[{\"name\":\"" + name + "\",\"endpoint\":\"" + endpoint + "\",\"regions\":[" + regions + "],"
                + "\"accessKey\":\"AKID" + name + "\",\"secretAccessKey\":\"secret\",\"isAcceptNewCertificateAutomatically\":false"
                + (pinnedKey == null ? "" : ",\"pinnedKey\":\"" + pinnedKey + "\"") + "}]");
        // The result of create is the new item's number id.
        return rpc(answer).get("result").getAsLong();
    }

    /**
     * The first discovery and two refreshes of the unchanged account each end OK, with the account's buckets.
     */
    private static void assertOkThroughTwoRefreshes(long id, String... buckets) throws Exception {
        String vid = "S3_COMPATIBLE_DISCOVERY_ITEM-" + id;
        // Pass 1 waits for the first discovery, passes 2 and 3 ask for a refresh first; the log
        // count equals the pass number, so each pass waits for one more state line.
        for (int refresh = 1; refresh <= 3; refresh++) {
            if (refresh > 1) {
                rpc(server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]"));
            }
            // The text ends before the state name, so a line for any state counts, and the check
            // below then requires OK.
            waitForLog("[" + vid + "] The S3-compatible storage is now in the state", refresh);
            JsonObject account = rpc(server.call("S3CompatibleDiscovery", "getDiscoveryItem", "[" + id + "]")).getAsJsonObject("result");
            assertEquals(account.toString(), "OK", account.get("state").getAsString());
        }
        // Every "name": key in the answer is counted as a bucket, so the count must equal the
        // buckets seeded, and each one must be there.
        String list = server.call("S3CompatibleInventoryManagement", "getBucketsByAccount", "[" + id + "]");
        assertEquals(list, buckets.length, StringUtils.countMatches(list, "\"name\":"));
        for (String bucket : buckets) {
            assertTrue(list, list.contains("\"name\":\"" + bucket + "\""));
        }
    }

    /**
     * A refresh runs in the background and leaves the item as it was when nothing changed, so its end is read from the
     * program's log.
     */
    private static void waitForLog(String text, int count) throws Exception {
        // Polls the log up to 240 times at 250 ms, about 60 seconds, and stops early once the text
        // appears count times.
        for (int i = 0; i < 240 && StringUtils.countMatches(server.readLog(), text) < count; i++) {
            Thread.sleep(250);
        }
        // The count must match exactly, so an extra state line also fails; the message is the
        // whole log.
        assertEquals(server.readLog(), count, StringUtils.countMatches(server.readLog(), text));
    }

    private static Process startStorage(int port, boolean tls, String... buckets) throws Exception {
        // Needs python3 with the moto module; the port is passed with -p.
        ProcessBuilder builder = new ProcessBuilder("python3", "-m", "moto.server", "-p", String.valueOf(port));
        if (tls) {
            // The TLS server gets -s, and the PUTs below go over https to it.
            builder.command().add("-s");
        }
        // Output is merged and discarded, so the child never waits on a full pipe nobody reads.
        Process storage = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (String bucket : buckets) {
            // Each bucket PUT is retried until the server answers: up to 121 tries at 250 ms,
            // about 30 seconds, and at once rethrown if the process has died.
            for (int i = 0; ; i++) {
                try {
                    // A PUT on /bucket creates that bucket.
                    HttpURLConnection connection = (HttpURLConnection) new URL((tls ? "https" : "http") + "://localhost:" + port + "/" + bucket).openConnection();
                    if (tls) {
                        // The TLS server's certificate is self-signed, so this connection accepts
                        // any certificate and host name.
                        trustAll((HttpsURLConnection) connection);
                    }
                    connection.setRequestMethod("PUT");
                    // A non-200 answer fails at once, since the assertion error is not an
                    // IOException and is not retried.
                    assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
                    break;
                } catch (IOException e) {
                    if (i == 120 || !storage.isAlive()) {
                        throw e;
                    }
                    Thread.sleep(250);
                }
            }
        }
        return storage;
    }

    /**
     * Applies only to the given connection: every chain is accepted and every host name matches.
     */
    private static void trustAll(HttpsURLConnection connection) throws Exception {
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
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
    }

    private static int freePort() {
        // Binding port 0 lets the system pick a free port, which is released again when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // Unchecked so it can be called from a static field initializer.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every call answer must have type "rpc"; the whole object is returned so callers read its
     * "result".
     */
    private static JsonObject rpc(String answer) {
        JsonObject object = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", object.get("type").getAsString());
        return object;
    }
}
