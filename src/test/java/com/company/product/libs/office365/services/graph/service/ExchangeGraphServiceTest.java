/*
 * Checks how ExchangeGraphService signs in and reads its permissions, using an HTTP sign-in
 * service on a free local port that starts once when the class loads. The server picks its answer
 * from the first path segment, the tenant. "consented" gets a token whose middle part lists two
 * roles. Any other tenant gets a 400 answer with an error code that depends on the tenant. The
 * office365.login.url property is set to the server's address before any test builds a service.
 */
package com.company.product.libs.office365.services.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The application signs in to its tenant at the sign-in service, here one on this machine, and
 * reads its granted permissions from the token.
 */
public class ExchangeGraphServiceTest {

    /**
     * A static initialiser starts the server and sets the login URL before any test runs;
     * stopSignInService stops it after the last test.
     */
    private static final HttpServer SERVER = startSignInService();

    private static HttpServer startSignInService() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // A path such as "/consented/oauth2/token" splits into "", "consented", and so on,
                // so index 1 is the tenant.
                String tenant = exchange.getRequestURI().getPath().split("/")[1];
                String body;
                int status;
                if ("consented".equals(tenant)) {
                    String claims = "{\"roles\":[\"Mail.ReadWrite\",\"User.Read.All\"]}";
                    // The token has the three dot-joined base64url parts of a JWT. Only the middle
                    // part, the claims, carries what the test checks.
                    String token = encode("{\"alg\":\"RS256\"}") + "." + encode(claims) + "." + encode("signature");
                    body = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
                    status = 200;
                } else {
                    // "unconsented" gets one error code and every other tenant, "expired" in the
                    // tests, gets the other. Both are sent as status 400 with error
                    // invalid_client.
                    String code = "unconsented".equals(tenant) ? "AADSTS65001" : "AADSTS7000222";
                    body = "{\"error\":\"invalid_client\",\"error_description\":\"" + code + ": refused\"}";
                    status = 400;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The body's exact byte length is sent as the content length, which the server
                // needs before the body is written.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty("office365.login.url", "http://localhost:" + server.getAddress().getPort() + "/");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        // JWT segments use URL-safe base64 without "=" padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopSignInService() {
        SERVER.stop(0);
    }

    private static ExchangeGraphService service(String tenant) {
        // The service is built for the given tenant with client id "client" and secret "secret".
        return new ExchangeGraphService(new ExchangeGraphHostInfo(tenant, "client", "secret", null),
                new LoggerInfo(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("dump"), LoggerFactory.getLogger("error"), false));
    }

    @Test
    public void theGrantedPermissionsAreReadFromTheToken() throws Exception {
        try (ExchangeGraphService service = service("consented")) {
            // The roles come back in the order they appear in the token's claims.
            assertEquals(Arrays.asList("Mail.ReadWrite", "User.Read.All"), service.getPermissionList());
        }
    }

    @Test
    public void refusedSignInsAreToldApart() {
        try (ExchangeGraphService service = service("unconsented")) {
            service.getPermissionList();
            // fail() throws an AssertionError, which is not an Exception, so the catch below
            // cannot swallow it.
            fail();
        } catch (Exception e) {
            // The NotConsentedClientIdException sits one level down, as the cause of the exception
            // getPermissionList throws.
            assertTrue(Office365Utils.isNotConsentedClienIdException(e.getCause()));
            assertTrue(e.getCause() instanceof NotConsentedClientIdException);
        }
        try (ExchangeGraphService service = service("expired")) {
            service.getPermissionList();
            fail();
        } catch (Exception e) {
            // The expired case is read from the root cause, however deep the wrapping goes.
            assertTrue(Office365Utils.isKeyExpiredException(Utils.getRootCause(e)));
        }
    }

    @Test
    public void aStrongerPermissionMakesTheWeakerOneNeedless() {
        // The list holds the permission already granted and the string is the candidate. A write
        // or full-control grant makes the read grant needless, but not the other way round.
        assertTrue(ExchangeGraphService.isRedundantPermission(Arrays.asList("Files.ReadWrite.All"), "Files.Read.All"));
        assertTrue(ExchangeGraphService.isRedundantPermission(Arrays.asList("Team.Read.All"), "Team.ReadBasic.All"));
        assertTrue(ExchangeGraphService.isRedundantPermission(Arrays.asList("Sites.FullControl.All"), "Sites.ReadWrite.All"));
        assertFalse(ExchangeGraphService.isRedundantPermission(Arrays.asList("Files.Read.All"), "Files.ReadWrite.All"));
        assertFalse(ExchangeGraphService.isRedundantPermission(Arrays.asList("Mail.ReadWrite"), "Files.Read.All"));
    }
}
