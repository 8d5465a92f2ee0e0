/*
 * Starts a moto S3 server as a child process on a free local port and creates two buckets with
 * different location constraints over plain HTTP. It then runs S3CompatibleDiscoveryUtils.discover
 * against that server. The test checks that each bucket gets the region of its own location, and
 * that the context holds one region per distinct location. createBucket retries until the server
 * answers, and the finally block kills the server whatever the outcome.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import static org.junit.Assert.assertEquals;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.DatetimeUtils;
import com.company.product.services.util.logging.Alerter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * An account on an S3-compatible server on this machine (moto's) whose buckets lie in different locations.
 */
public class S3CompatibleDiscoveryUtilsTest {

    @Test
    public void eachBucketIsFoundInTheRegionOfItsOwnLocation() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output is discarded so the child process never blocks on a full pipe.
        Process storage = new ProcessBuilder("python3", "-m", "moto.server", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The first PUT also serves as the wait for the server to start, through the retries
            // in createBucket.
            createBucket(port, "alpha", "eu-west-1");
            createBucket(port, "beta", "eu-central-1");
            S3CompatibleDiscoveryItem di = new S3CompatibleDiscoveryItem().setName("mixed").setEndpoint("http://localhost:" + port)
                    .setAccessKey("AKIDmixed").setSecretAccessKey("secret");
            // This Alerter answers every call with null, and the progress service below ignores
            // setProgress, so discovery can report without effect on the test.
            Alerter quiet = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class},
                    (proxy, method, args) -> null);
            HypervisorDiscoveryService progress = new HypervisorDiscoveryService() {
                @Override
                public void setProgress(DiscoveryItem discoveryItem, Integer value) {
                }
            };

            S3CompatibleDiscoveryContext context = S3CompatibleDiscoveryUtils.discover(di, Collections.emptyList(), progress,
                    DatetimeUtils.getCurrentDatetime(), quiet);

            // A TreeMap gives a fixed order, while equality with Map.of compares contents only.
            Map<String, String> regionByBucket = new TreeMap<>();
            for (S3CompatibleBucket bucket : context.getBuckets()) {
                regionByBucket.put(bucket.getName(), bucket.getRegion().getName());
            }
            assertEquals(Map.of("alpha", "eu-west-1", "beta", "eu-central-1"), regionByBucket);
            // Two distinct locations must give exactly two regions, not one per bucket or a single
            // shared one.
            assertEquals(2, context.getRegions().size());
        } finally {
            // waitFor after destroyForcibly makes the process end before the test returns.
            storage.destroyForcibly().waitFor();
        }
    }

    /**
     * Each attempt sends a PUT to /bucket, and the server must answer 200.
     */
    private static void createBucket(int port, String bucket, String location) throws Exception {
        // The loop makes up to 121 attempts, i = 0 to 120, with 250 ms between them, which gives
        // the server about 30 seconds to come up. Only an IOException, such as a refused
        // connection, leads to a retry. A wrong response code fails the assertion at once, and the
        // attempt with i = 120 rethrows its exception.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + bucket).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                try (OutputStream body = connection.getOutputStream()) {
                    // The LocationConstraint in the body is the value the test later expects back
                    // as the region of the bucket.
                    body.write(("<CreateBucketConfiguration><LocationConstraint>" + location
                            + "</LocationConstraint></CreateBucketConfiguration>").getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
                return;
            } catch (IOException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }
}
