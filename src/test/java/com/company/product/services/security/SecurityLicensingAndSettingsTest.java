/*
 * Runs against a server started once for the class and shared by all its tests. Each call names a
 * router component and method, passes a JSON argument array and reads a JSON answer. After one
 * admin login, the tests check limited licence mode, two-factor setup and two-step login, reading
 * and writing settings along with their listeners, and listing, counting, paging and dismissing
 * the events recorded at startup. State written by one test, such as settings, the two-factor key
 * or a dismissed event, stays on the server for the tests that run after it.
 */
package com.company.product.services.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Login with two factors, the licence's limited mode, the settings and the events of the start, through the router
 * of a running server.
 */
public class SecurityLicensingAndSettingsTest {

    @ClassRule
    public static RunningServer server = new RunningServer();

    @BeforeClass
    public static void login() throws Exception {
        // Logs in once before any test, and every later call relies on this session.
        assertEquals("OK", result(server.loginAsAdmin()).getAsJsonObject().get("result").getAsString());
    }

    @Test
    public void limitedModeRefusesLicensedFeaturesAndTheTrialNeedsTheIssuerKey() throws Exception {
        JsonObject snapshot = result(server.call("LicensingManagement", "getStateSnapshot", "[]")).getAsJsonObject();
        assertFalse(snapshot.get("installed").getAsBoolean());
        // No licence is installed, so the server runs in limited mode and reports that groups
        // cannot be created.
        assertTrue(snapshot.get("limitedMode").getAsBoolean());
        assertEquals("false", snapshot.getAsJsonObject("properties").get("GROUP_CAN_CREATE").getAsString());

        String group = server.call("GroupManagement", "save", "[{\"name\":\"Group A\"}]");
        // The refusal comes back as an error answer, so the raw string is checked instead of being
        // passed to result.
        assertTrue(group, group.contains("FeatureNotLicensed"));
        String trial = server.call("LicensingManagement", "tryAllFeatures", "[]");
        // The trial cannot start without the issuer key file, and the error names its path; the
        // trial flag stays off afterwards.
        assertTrue(trial, trial.contains("\"type\":\"exception\"") && trial.contains("config/license-issuer.pub"));
        assertFalse(result(server.call("LicensingManagement", "isTryAllFeaturesActivated", "[]")).getAsBoolean());
    }

    @Test
    public void twoFactorSetupMakesTheNextLoginAskForTheCode() throws Exception {
        // The returned secretKey is Base32, which is how totp decodes it.
        String secret = result(server.call("AuthenticationManagement", "getQRCode", "[\"admin@example.com\",\"admin\"]"))
                .getAsJsonObject().get("secretKey").getAsString();
        // A fixed all-zero code is expected to fail verification, before the code computed from
        // the secret is accepted.
        String wrong = result(server.call("AuthenticationManagement", "verifyTwoFaTotpSetup",
                "[{\"keyCode\":\"000000\",\"secretKey\":\"" + secret + "\"}]")).getAsJsonObject().get("result").getAsString();
        assertEquals("FAILED", wrong);
        String verified = result(server.call("AuthenticationManagement", "verifyTwoFaTotpSetup",
                "[{\"keyCode\":\"" + totp(secret) + "\",\"secretKey\":\"" + secret + "\"}]")).getAsJsonObject().get("result").getAsString();
        assertEquals("OK", verified);

        // Logging out and back in shows that once two factors are set up, they are required: the
        // password alone only gets REQUEST_LOGIN_TWO_FA.
        result(server.call("AuthenticationManagement", "logoutCurrentUser", "[]"));
        assertFalse(result(server.call("AuthenticationManagement", "isLogged", "[]")).getAsBoolean());
        JsonObject login = result(server.call("AuthenticationManagement", "login", "[\"admin\",\"" + RunningServer.ADMIN_PASSWORD + "\",false]"))
                .getAsJsonObject();
        assertEquals("REQUEST_LOGIN_TWO_FA", login.get("result").getAsString());
        // before the second step only the two-factor permissions are granted
        String refused = server.call("SettingsManagement", "getValue", "[\"system.debug.mode.enabled\"]");
        assertTrue(refused, refused.contains("AccessDeniedException"));

        // The code is computed anew, so it matches the current 30-second step.
        JsonObject second = result(server.call("AuthenticationManagement", "loginTwoFa", "[{\"keyCode\":\"" + totp(secret) + "\"}]")).getAsJsonObject();
        assertEquals("OK", second.get("result").getAsString());
        assertEquals("false", result(server.call("SettingsManagement", "getValue", "[\"system.debug.mode.enabled\"]")).getAsString());
    }

    @Test
    public void savedSettingsAreReadBackAndTheirListenersReact() throws Exception {
        // The argument is one flat list of alternating keys and values, so two settings are
        // written here.
        result(server.call("SettingsManagement", "setValues", "[[\"system.debug.mode.enabled\",\"true\",\"system.bandwidth.throttling.frequency\",\"45\"]]"));
        assertEquals("[\"true\",\"45\"]", result(server.call("SettingsManagement", "getValues",
                "[[\"system.debug.mode.enabled\",\"system.bandwidth.throttling.frequency\"]]")).toString());
        // The debug-mode listener reacts by writing this line to the server log.
        assertTrue(server.readLog(), server.readLog().contains("Debug mode: true"));

        result(server.call("ExpertSettingsManagement", "setValues", "[[\"system.repository.min.free.space.percent\",\"7\"]]"));
        assertEquals("[\"7\"]", result(server.call("ExpertSettingsManagement", "getValues", "[[\"system.repository.min.free.space.percent\"]]")).toString());
        result(server.call("UserSettingsManagement", "setValue", "[\"ui.jobinfo.portlet.alarms.isCollapsed\",\"true\"]"));
        assertEquals("true", result(server.call("UserSettingsManagement", "getValue", "[\"ui.jobinfo.portlet.alarms.isCollapsed\"]")).getAsString());

        // a setting without remote access is refused, and nothing of the call is written
        String refused = server.call("SettingsManagement", "setValues", "[[\"system.debug.mode.enabled\",\"false\",\"system.email.send.errors\",\"true\"]]");
        assertTrue(refused, refused.contains("system.email.send.errors") && refused.contains("\"type\":\"exception\""));
        // The debug flag is still true from earlier in this test, which shows that the false in
        // the refused call was not written.
        assertEquals("true", result(server.call("SettingsManagement", "getValue", "[\"system.debug.mode.enabled\"]")).getAsString());
    }

    @Test
    public void eventsOfTheStartAreListedAndDismissed() throws Exception {
        // Asks for the first 100 events together with the total count, and the same filter is
        // reused for counting.
        String filter = "[{\"filter\":{\"start\":0,\"count\":100},\"loadTotalCount\":true}]";
        JsonObject events = result(server.call("EventManagement", "listEvents", filter)).getAsJsonObject();
        JsonObject loaded = null;
        for (JsonElement event : events.getAsJsonArray("items")) {
            if ("licensing.loaded".equals(event.getAsJsonObject().get("name").getAsString())) {
                loaded = event.getAsJsonObject();
            }
        }
        // The licensing.loaded event is recorded at startup and has not been dismissed yet.
        assertTrue(events.toString(), loaded != null && !loaded.get("dismissed").getAsBoolean());
        assertEquals(events.get("total").getAsInt(), result(server.call("EventManagement", "getNumberEvents", filter)).getAsJsonObject().get("count").getAsInt());

        // Dismisses the event by its id, then rereads the list and checks only the event with that
        // id.
        result(server.call("EventManagement", "dismissEvent", "[" + loaded.get("id").getAsLong() + "]"));
        for (JsonElement event : result(server.call("EventManagement", "listEvents", filter)).getAsJsonObject().getAsJsonArray("items")) {
            if (event.getAsJsonObject().get("id").getAsLong() == loaded.get("id").getAsLong()) {
                assertTrue(event.toString(), event.getAsJsonObject().get("dismissed").getAsBoolean());
            }
        }
    }

    /**
     * The code an authenticator shows for the key now (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits).
     */
    private static String totp(String base32Key) throws Exception {
        // The key is decoded from Base32. The counter is the number of whole 30-second steps since
        // the epoch, written as 8 big-endian bytes.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new Base32().decode(base32Key), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last hash byte pick an offset from 0 to 15. The 4 bytes at that
        // offset are read big-endian with the sign bit cleared, reduced mod 1000000 and
        // zero-padded, so a value of 42 gives "000042".
        int offset = hash[hash.length - 1] & 0xf;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /**
     * Answers that should succeed have type "rpc"; if not, the assertion message shows the whole
     * answer. Calls expected to fail are checked on their raw string instead.
     */
    private static JsonElement result(String answer) {
        JsonObject response = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", response.get("type").getAsString());
        return response.get("result");
    }

    @Test
    public void aLaterPageOfEventsHoldsTheEventsThatFollowTheFirstPage() throws Exception {
        // Both lists are sorted by update time, newest first. The page starting at index 2 with 3
        // items must equal items 2 to 4 of the full list.
        JsonArray page = result(server.call("EventManagement", "listEvents", "[{\"filter\":{\"start\":2,\"count\":3,\"sorts\":[\"updated\"],\"sortsAsc\":[false]},\"searchByFilter\":true}]")).getAsJsonObject().getAsJsonArray("items");
        JsonArray all = result(server.call("EventManagement", "listEvents", "[{\"filter\":{\"start\":0,\"count\":100,\"sorts\":[\"updated\"],\"sortsAsc\":[false]},\"searchByFilter\":true}]")).getAsJsonObject().getAsJsonArray("items");
        assertEquals(page.toString(), 3, page.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(all.get(2 + i).getAsJsonObject().get("id"), page.get(i).getAsJsonObject().get("id"));
        }
    }
}
