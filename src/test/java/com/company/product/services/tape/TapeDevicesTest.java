/*
 * Runs against a live server and reaches it only through server.call, which takes a service name,
 * a method and a JSON array of arguments and returns the JSON answer as text. The install profile
 * written before start-up lets the onboard transporter be created, and the class setup waits until
 * it exists and is idle. The setup keeps its id in the shared static transporterId, which every
 * library JSON embeds, so no helper that builds a library may run before that setup. All tests
 * share one server, so libraries made by one test stay visible to the others; each test therefore
 * uses its own changer path and drive uuids. result unwraps rpc answers, waitFor polls for
 * conditions, and search, items and detail wrap global search.
 */
package com.company.product.services.tape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tape libraries of the tape emulator, added and edited through the router on the onboard
 * transporter, which the install root's profile lets the program create, as an installer's does.
 */
public class TapeDevicesTest {

    /**
     * As a class rule the server is shared by every test of the class, so state left by one test
     * is seen by the rest.
     */
    @ClassRule
    public static RunningServer server = new RunningServer() {
        @Override
        protected void prepare(File root) throws IOException {
            // Writes the install profile under the root handed to prepare; without the auto-create
            // setting no transporter would appear and the class setup would fail once its polling
            // ran out.
            FileUtils.writeStringToFile(new File(root, "userdata/install.profile"),
                    "{\"director\":{\"settings\":{\"system.transporter.onboard.auto.create\":\"true\"}}}", StandardCharsets.UTF_8);
        }
    };

    /**
     * Set once by onboardTransporterIsReady and read by library() and the drive create call, so
     * every device is placed on the onboard transporter.
     */
    private static long transporterId;

    @BeforeClass
    public static void onboardTransporterIsReady() throws Exception {
        server.loginAsAdmin();
        // The transporter shows up asynchronously, so search is polled until it lists exactly one;
        // then the status is polled until idleCount is 1, so tests start only after it has
        // settled.
        JsonArray transporters = waitFor(() -> items(search("TRANSPORTER")), list -> list.size() == 1);
        transporterId = transporters.get(0).getAsJsonObject().get("id").getAsLong();
        waitFor(() -> result(server.call("StatisticManagement", "getTransporterStatus", "[]")).getAsJsonObject(),
                status -> status.get("idleCount").getAsInt() == 1);
    }

    @Test
    public void addedLibraryIsDiscoveredWithItsSlotsDrivesAndCartridges() throws Exception {
        long id = createLibrary("Discovered", "/dev/sg1", "drv-a0", "drv-a1");

        // Polls until the slot list is non-empty and no slot reads "busy":false in its JSON text,
        // meaning discovery has filled every slot.
        JsonArray slots = waitFor(() -> result(server.call("TapeLibraryManagement", "getLibrarySlots", "[" + id + "]")).getAsJsonArray(),
                list -> list.size() > 0 && !list.toString().contains("\"busy\":false"));
        assertEquals(8, slots.size());
        for (int i = 0; i < 8; i++) {
            JsonObject slot = slots.get(i).getAsJsonObject();
            assertEquals(i, slot.get("slotIndex").getAsInt());
            assertEquals("NORMAL", slot.get("slotType").getAsString());
            assertTrue(slot.toString(), slot.get("busy").getAsBoolean());
        }
        JsonArray drives = result(server.call("TapeLibraryManagement", "getLibraryDrives", "[" + id + "]")).getAsJsonArray();
        assertEquals(2, drives.size());
        assertTrue(drives.toString(), drives.get(0).getAsJsonObject().get("busy").getAsBoolean() && drives.get(1).getAsJsonObject().get("busy").getAsBoolean());

        JsonObject library = detail("TAPE_LIBRARY-" + id, "TAPE_DEVICE");
        assertEquals(library.toString(), "OK", library.getAsJsonObject("details").get("state").getAsString());
        // 10 cartridges match the 8 busy slots plus the 2 busy drives, which is why freeSlots must
        // be 0.
        assertEquals(10, library.getAsJsonObject("details").get("tapeCartridgeCount").getAsInt());
        assertEquals(0, library.get("freeSlots").getAsInt());
        List<JsonObject> cartridges = cartridgesOf(id);
        assertEquals(10, cartridges.size());
        for (JsonObject cartridge : cartridges) {
            assertEquals(cartridge.toString(), "ONLINE", cartridge.get("status").getAsString());
            assertEquals("Discovered", cartridge.get("deviceName").getAsString());
        }
    }

    @Test
    public void droppingADriveFromTheLibraryTakesItsCartridgeOffline() throws Exception {
        long id = createLibrary("Edited", "/dev/sg2", "drv-b0", "drv-b1");
        // Waits for all 10 cartridges before taking the snapshot, so before holds every cartridge
        // checked after the edit.
        waitFor(() -> cartridgesOf(id), list -> list.size() == 10);
        List<JsonObject> before = cartridgesOf(id);

        // The update sends the same id, name and changer but only drv-b0; its answer is the
        // library id.
        assertEquals(id, result(server.call("TapeLibraryManagement", "update", "[" + library(id, "Edited", "/dev/sg2", "drv-b0") + "]")).getAsLong());

        waitFor(() -> result(server.call("TapeLibraryManagement", "getLibraryDrives", "[" + id + "]")).getAsJsonArray(), list -> list.size() == 1);
        // With one drive dropped the library lists one cartridge fewer, 9 of the 10.
        assertEquals(9, waitFor(() -> cartridgesOf(id), list -> list.size() == 9).size());
        int offline = 0;
        // Each snapshot cartridge is fetched again by its vid, because cartridgesOf keeps only
        // cartridges whose deviceId is this library and so no longer shows the dropped one;
        // exactly one must now be OFFLINE without a deviceId.
        for (JsonObject cartridge : before) {
            JsonObject now = detail(cartridge.get("vid").getAsString(), "TAPE_CARTRIDGE").getAsJsonObject("details");
            if ("OFFLINE".equals(now.get("status").getAsString())) {
                offline++;
                assertFalse(now.toString(), now.has("deviceId"));
            }
        }
        assertEquals(1, offline);
    }

    @Test
    public void aChangerBelongsToOneLibrary() throws Exception {
        long id = createLibrary("First", "/dev/sg3", "drv-c0");
        // One drive gives 9 cartridges; waiting for them makes sure discovery is done before the
        // changer is reused.
        waitFor(() -> cartridgesOf(id), list -> list.size() == 9);

        // Reusing the changer path fails at once with an exception answer rather than an rpc one,
        // so the raw text is checked instead of going through result().
        String samePath = server.call("TapeLibraryManagement", "create", "[" + library(null, "Same path", "/dev/sg3", "drv-d0") + "]");
        assertTrue(samePath, samePath.contains("\"type\":\"exception\"") && samePath.contains("Some changers have used by other library"));

        // the same changer seen through another path is refused when the library is attached
        String sameChanger = library(null, "Same changer", "/dev/sg4", "drv-e0").replace("\"uuid\":\"/dev/sg4\"", "\"uuid\":\"/dev/sg3\"");
        // This create is accepted and returns an id; the conflict shows only later, so the details
        // are polled until the state is INACCESSIBLE and an alert text is present.
        long duplicate = result(server.call("TapeLibraryManagement", "create", "[" + sameChanger + "]")).getAsLong();
        JsonObject details = waitFor(() -> detail("TAPE_LIBRARY-" + duplicate, "TAPE_DEVICE").getAsJsonObject("details"),
                d -> d.has("state") && d.has("alertDescription") && "INACCESSIBLE".equals(d.get("state").getAsString()));
        assertFalse(details.get("attached").getAsBoolean());
        assertEquals("Another library stands for the same changer.", details.get("alertDescription").getAsString());

        // No drive uuids make library() build an empty drives array, which create rejects with a
        // validation message.
        String noDrives = server.call("TapeLibraryManagement", "create", "[" + library(null, "No drives", "/dev/sg5") + "]");
        assertTrue(noDrives, noDrives.contains("The value of instance.drives is empty."));
    }

    @Test
    public void withoutALicenceTapeDrivesPoolsAndLocationsAreNotCreated() throws Exception {
        // Each row holds a service, a method and the JSON arguments; every one of these creates
        // must answer FeatureNotLicensed.
        for (String[] call : new String[][]{{"TapeMediaPoolManagement", "createOrUpdate", "[{\"name\":\"Pool\"}]"},
                {"TapeLocationManagement", "createOrUpdate", "[{\"name\":\"Vault\"}]"},
                {"TapeDriveManagement", "create", "[{\"name\":\"Drive\",\"transporterId\":" + transporterId + ",\"drive\":{\"uuid\":\"drv-f0\"}}]"}}) {
            String answer = server.call(call[0], call[1], call[2]);
            assertTrue(answer, answer.contains("FeatureNotLicensed"));
        }
        assertEquals(0, result(server.call("TapeMediaPoolManagement", "getMediaPools", "[]")).getAsJsonArray().size());
        JsonArray locations = result(server.call("TapeLocationManagement", "getLocations", "[]")).getAsJsonArray();
        assertEquals(locations.toString(), 1, locations.size());
    }

    /**
     * Sends library() without an id, so the JSON describes a new library; result() fails the test
     * unless the answer is rpc.
     */
    private static long createLibrary(String name, String changerPath, String... driveUuids) throws Exception {
        return result(server.call("TapeLibraryManagement", "create", "[" + library(null, name, changerPath, driveUuids) + "]")).getAsLong();
    }

    /**
     * A library whose changer (its uuid is its path) holds the given drives, indexed in order.
     */
    private static String library(Long id, String name, String changerPath, String... driveUuids) {
        // Drive i gets index i, device name Tape plus i, path changerPath-i and SCSI address
        // 0:0:(i+1):0, with its uuid also used as serial number; e.g. "/dev/sg1" with two drives
        // gives /dev/sg1-0 at 0:0:1:0 and /dev/sg1-1 at 0:0:2:0, leaving 0:0:0:0 for the changer.
        StringBuilder drives = new StringBuilder();
        for (int i = 0; i < driveUuids.length; i++) {
            drives.append(i == 0 ? "" : ",").append("{\"uuid\":\"").append(driveUuids[i]).append("\",\"index\":").append(i)
                    .append(",\"deviceName\":\"Tape").append(i).append("\",\"path\":\"").append(changerPath).append("-").append(i)
                    .append("\",\"scsiAddress\":\"0:0:").append(i + 1).append(":0\",\"serialNumber\":\"").append(driveUuids[i]).append("\"}");
        }
        // A null id leaves the id key out for create, and a given id makes the JSON an edit for
        // update; the changer's uuid, path and serial number all take changerPath, so a text
        // replace of the uuid alone gives a second path to the same changer.
        return "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"name\":\"" + name + "\",\"transporterId\":" + transporterId
                + ",\"compression\":\"ENABLED\",\"blockSize\":65536,\"changer\":{\"uuid\":\"" + changerPath + "\",\"deviceName\":\"Changer\",\"path\":\""
                + changerPath + "\",\"scsiAddress\":\"0:0:0:0\",\"serialNumber\":\"" + changerPath + "\",\"drives\":[" + drives + "]}}";
    }

    /**
     * The details of the cartridges that global search finds on the library.
     */
    private static List<JsonObject> cartridgesOf(long libraryId) throws Exception {
        // Search items carry only an id, so each cartridge's details are fetched; a cartridge
        // without a deviceId, such as an offline one, is skipped.
        List<JsonObject> cartridges = new ArrayList<>();
        for (JsonElement item : items(search("TAPE_CARTRIDGE"))) {
            JsonObject cartridge = detail("TAPE_CARTRIDGE-" + item.getAsJsonObject().get("id").getAsLong(), "TAPE_CARTRIDGE").getAsJsonObject("details");
            if (cartridge.has("deviceId") && cartridge.get("deviceId").getAsLong() == libraryId) {
                cartridges.add(cartridge);
            }
        }
        return cartridges;
    }

    private static JsonObject search(String category) throws Exception {
        // An empty searchRegExp with limit 100 lists up to 100 items of one category; items past
        // that are not seen.
        return result(server.call("GlobalSearchManagement", "search", "[{\"filterCategories\":[\"" + category + "\"],\"searchRegExp\":\"\",\"limit\":100}]"))
                .getAsJsonObject();
    }

    private static JsonArray items(JsonObject searchResult) {
        // Only the first group is read; with no groups an empty array comes back, so callers can
        // poll before anything exists.
        JsonArray groups = searchResult.getAsJsonArray("groupItems");
        return groups.size() == 0 ? new JsonArray() : groups.get(0).getAsJsonObject().getAsJsonArray("items");
    }

    private static JsonObject detail(String vid, String category) throws Exception {
        return result(server.call("GlobalSearchManagement", "getDetail", "[\"" + vid + "\",\"" + category + "\",0]")).getAsJsonObject();
    }

    private static JsonElement result(String answer) {
        // An answer whose type is not rpc, such as an exception answer, fails here with the whole
        // answer as message.
        JsonObject response = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", response.get("type").getAsString());
        return response.get("result");
    }

    /**
     * Reads once, then up to 120 more times with 500 ms between reads, so a condition gets about
     * 60 seconds; the last value is both the failure message and the return value, so callers need
     * not read again.
     */
    private static <T> T waitFor(Callable<T> read, Predicate<T> done) throws Exception {
        T value = read.call();
        for (int i = 0; i < 120 && !done.test(value); i++) {
            Thread.sleep(500);
            value = read.call();
        }
        assertTrue(String.valueOf(value), done.test(value));
        return value;
    }

    @Test
    public void globalSearchListPagesFollowTheNameOrder() throws Exception {
        createLibrary("A paged library", "/dev/sg6", "drv-g0");
        // Asks for one entry from start 0 over transporters and tape devices, sorted by name
        // ascending; the new library must sort before every other name there, including those
        // other tests leave behind.
        JsonArray page = result(server.call("GlobalSearchManagement", "list", "[{\"filterCategories\":[\"TRANSPORTER\",\"TAPE_DEVICE\"],"
                + "\"searchText\":\"\",\"filter\":{\"start\":0,\"count\":1,\"sort\":\"name\",\"sortAsc\":true}}]")).getAsJsonObject().getAsJsonArray("data");
        assertEquals(page.toString(), "A paged library", page.get(0).getAsJsonObject().get("name").getAsString());
    }
}
