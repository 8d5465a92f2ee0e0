package com.company.product.hypervisors.vmware;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The discovery items of the hypervisors and object stores, added, refreshed, listed and removed through the router
 * of the running program; the vCenter is the in-memory one of the vim25 stand-in, the S3 endpoint a closed local port.
 */
public class VmwareDiscoveryThroughRouterTest {

    @ClassRule
    public static RunningServer server = new RunningServer();

    @BeforeClass
    public static void login() throws Exception {
        server.loginAsAdmin();
    }

    @Test
    public void vcenterIsDiscoveredListedRefreshedAndRemoved() throws Exception {
        long id = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc1\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"Pw#1\",\"port\":443}]")).getAsLong();
        String vid = "VMWARE_DISCOVERY_ITEM-" + id;
        JsonObject item = waitForItem("VmwareDiscovery", id, di -> di.get("wasDiscoveredOnce").getAsBoolean());
        assertEquals(item.toString(), "OK", item.get("state").getAsString());
        assertEquals("NONE", item.get("changeStatus").getAsString());
        String list = server.call("VmwareDiscovery", "getDiscoveryItems", "[]");
        assertTrue(list, list.contains("\"vid\":\"" + vid + "\",\"name\":\"vc1\""));
        String node = server.call("AlertTemplateManagement", "getAlertTemplateNodes", "[true,[\"VMWARE_VC-1\"]]");
        assertTrue(node, node.contains("\"name\":\"vc1\",\"type\":\"VMWARE_VC\",\"accessible\":true"));

        // the same server with another password, and again with the right one
        long bad = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc-bad\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"wrong\",\"port\":443}]")).getAsLong();
        item = waitForItem("VmwareDiscovery", bad, di -> "INACCESSIBLE".equals(di.get("state").getAsString()));
        assertEquals("The user name or the password is not correct.", item.get("alertDescription").getAsString());
        long twin = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc-twin\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"Pw#1\",\"port\":443}]")).getAsLong();
        item = waitForItem("VmwareDiscovery", twin, di -> di.has("alertDescription"));
        assertTrue(item.toString(), item.get("alertDescription").getAsString().endsWith("already added as " + vid + "."));

        int refreshed = refreshCount();
        assertEquals("rpc", type(server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]")));
        for (int i = 0; i < 240 && refreshCount() == refreshed; i++) {
            Thread.sleep(250);
        }
        assertEquals(refreshed + 1, refreshCount());
        String check = server.call("HypervisorDiscovery", "canRemove", "[\"" + vid + "\"]");
        assertTrue(check, check.contains("\"canProceed\":true"));
        assertEquals("rpc", type(server.call("HypervisorDiscovery", "remove", "[\"" + vid + "\",\"REMOVE_ALL\"]")));
        list = server.call("VmwareDiscovery", "getDiscoveryItems", "[]");
        assertFalse(list, list.contains("\"" + vid + "\""));
        node = server.call("AlertTemplateManagement", "getAlertTemplateNodes", "[true,[\"VMWARE_VC-1\"]]");
        assertTrue(node, node.contains("The item VMWARE_VC-1 was not found in the inventory."));
        String refresh = server.call("HypervisorDiscovery", "refresh", "[\"" + vid + "\"]");
        assertTrue(refresh, refresh.contains("\"type\":\"exception\",\"message\":\"No item.\""));
    }

    @Test
    public void s3CompatibleStorageThatCannotBeReachedEndsInaccessibleWithTheReason() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String endpoint = "https://localhost:" + port;
        long id = result(server.call("S3CompatibleDiscovery", "create", "[{\"name\":\"s3a\",\"endpoint\":\"" + endpoint
                + "\",\"regions\":[\"us-east-1\"],\"accessKey\":\"AK1\",\"secretAccessKey\":\"SK1\",\"isAcceptNewCertificateAutomatically\":true}]")).getAsLong();
        JsonObject item = waitForItem("S3CompatibleDiscovery", id, di -> "INACCESSIBLE".equals(di.get("state").getAsString()));
        assertEquals("Cannot add the S3-compatible storage", item.get("alertTitle").getAsString());
        assertTrue(item.toString(), item.get("alertDescription").getAsString().startsWith("The storage cannot be reached"));
        String list = server.call("S3CompatibleDiscovery", "getDiscoveryItems", "[]");
        assertTrue(list, list.contains("\"endpoint\":\"" + endpoint + "\",\"accessKey\":\"AK1\",\"regions\":[\"us-east-1\"]"));
        String connect = server.call("S3CompatibleInventoryManagement", "connect", "[{\"endpoint\":\"" + endpoint + "\",\"name\":\"s3a\"}]");
        assertTrue(connect, connect.contains("\"message\":\"Cannot connect to the S3-compatible storage.\""));
    }

    private static int refreshCount() throws Exception {
        return server.readLog().split("The inventory of \"vc1\" is refreshed\\.", -1).length - 1;
    }

    private static JsonObject waitForItem(String action, long id, Predicate<JsonObject> done) throws Exception {
        JsonObject item = null;
        for (int i = 0; i < 240; i++) {
            item = result(server.call(action, "getDiscoveryItem", "[" + id + "]")).getAsJsonObject();
            if (done.test(item)) {
                return item;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("the item did not get there: " + item);
    }

    private static com.google.gson.JsonElement result(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", json.get("type").getAsString());
        return json.get("result");
    }

    private static String type(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().get("type").getAsString();
    }
}
