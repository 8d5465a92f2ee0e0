/*
 * Starts the running program once for the class, in emulator mode, after writing a vCenter
 * description into its userdata directory. The test logs in and creates a discovery item for that
 * vCenter, then polls until the item has been discovered once. It then stores a credential,
 * connects and saves a VM agent that refers to it, and reads the agent back by its VM id. Each
 * step is a router call with JSON-array arguments, and result unwraps the answer.
 */
package com.company.product.services.agent;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A VM agent connected through the router of the running program in emulator mode, with a credential stored through
 * the router: the machine is a vCenter's from the description an installation's user writes, the agent is answered by
 * the emulated plugin.
 */
public class VmAgentDiscoveryTest {

    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            // The file name matches the host "vcenter.test" created below. It describes one
            // datacenter with a cluster, host esx1.test and machine web1 on that host.
            FileUtils.writeStringToFile(new File(root, "userdata/vsphere/vcenter.test.json"), "{\"datacenters\":[{\"name\":\"DC1\",\"clusters\":[{"
                    + "\"name\":\"Cluster1\",\"hosts\":[{\"name\":\"esx1.test\"}]}],\"vms\":[{\"name\":\"web1\",\"host\":\"esx1.test\","
                    + "\"config\":{\"uuid\":\"u-web1\",\"instanceUuid\":\"i-web1\"}}]}]}", StandardCharsets.UTF_8);
        }
    };

    @Test
    public void vmAgentIsConnectedAndSavedWithAStoredCredential() throws Exception {
        server.loginAsAdmin();
        long id = result(server.call("VmwareDiscovery", "create",
                "[{\"name\":\"vc1\",\"host\":\"vcenter.test\",\"username\":\"admin@vsphere.local\",\"password\":\"Pw#1\",\"port\":443}]")).getAsLong();
        // Polls up to 240 times every 250 ms, about 60 seconds in all. If the item is never
        // discovered, the loop ends without failing and the later assertions fail instead.
        for (int i = 0; i < 240 && !result(server.call("VmwareDiscovery", "getDiscoveryItem", "[" + id + "]")).getAsJsonObject()
                .get("wasDiscoveredOnce").getAsBoolean(); i++) {
            Thread.sleep(250);
        }
        // Creating the credential answers its vid, which the agent below refers to.
        String credentialVid = result(server.call("CredentialManagement", "create",
                "[{\"type\":\"MASTER_PASSWORD\",\"username\":\"vmagent\",\"password\":\"Agent#pw1\"}]")).getAsString();
        String agent = "{\"id\":0,\"name\":\"web1\",\"host\":\"localhost\",\"port\":9445,\"vmVid\":\"VM-1\",\"credentialVid\":\"" + credentialVid + "\"}";

        // The agent connects with the trailing false argument. The failure message is the whole
        // answer, so a refused connection shows why.
        JsonObject connected = result(server.call("VmAgentDiscoveryManagement", "connect", "[" + agent + ",false]")).getAsJsonObject();
        assertTrue(connected.toString(), connected.get("available").getAsBoolean());
        // The agent's certificate is expected to be issued for CN=localhost.
        assertEquals("CN=localhost", connected.getAsJsonObject("certificateDetailDto").get("issuedFor").getAsString());
        assertTrue(result(server.call("VmAgentDiscoveryManagement", "saveAgent", "[" + agent + "]")).getAsJsonObject().get("available").getAsBoolean());
        JsonObject saved = result(server.call("VmAgentDiscoveryManagement", "getVmAgentByVmId", "[\"VM-1\"]")).getAsJsonObject();
        assertEquals(saved.toString(), "VMAGENT", saved.get("type").getAsString());
    }

    private static JsonElement result(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        // Every answer must have type "rpc", and the raw answer is the failure message, so an
        // error answer is shown in full.
        assertEquals(answer, "rpc", json.get("type").getAsString());
        return json.get("result");
    }
}
