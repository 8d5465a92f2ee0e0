package com.company.product.services.util.expert.localization;

import com.company.product.bootstrap.RunningServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A localization module of the running program, made through the router from the shipped default files of the UI.
 */
public class LocalizationModuleThroughRouterTest {

    @ClassRule
    public static RunningServer server = new RunningServer();

    @Test
    public void moduleIsCreatedFromTheDefaultFilesAndAFileValueIsSetAndReadBack() throws Exception {
        server.loginAsAdmin();
        JsonArray defaultFiles = files("2C9B709187A7B6E40187A7B6E4DF0000");
        assertEquals(defaultFiles.toString(), 15, defaultFiles.size());

        String identifier = result(server.call("ExpertLocalizationManagement", "saveLocalizationModule",
                "[{\"name\":\"German\",\"description\":\"\",\"locale\":\"de_de\",\"copyright\":\"\"}]")).getAsString();
        JsonArray files = files(identifier);
        assertEquals(files.toString(), 15, files.size());
        String path = files.get(0).getAsJsonObject().get("path").getAsString();
        assertTrue(path, path.endsWith("/js/app/localization/messages_de_DE_" + identifier + ".js"));

        String file = "{\"identifier\":\"" + identifier + "\",\"path\":\"" + path + "\"";
        result(server.call("ExpertLocalizationManagement", "setLocalizationFileContent",
                "[" + file + ",\"keys\":[\"job.title\",\"job.run.title\"],\"values\":[\"Auftrag\",\"Auftrag starten\"]}]"));
        JsonObject content = result(server.call("ExpertLocalizationManagement", "getLocalizationFileContent", "[" + file + "}]")).getAsJsonObject();
        assertEquals("[\"job.title\",\"job.run.title\"]", content.get("keys").toString());
        assertEquals("[\"Auftrag\",\"Auftrag starten\"]", content.get("values").toString());
    }

    private static JsonArray files(String identifier) throws Exception {
        return result(server.call("ExpertLocalizationManagement", "getLocalizationModuleInfo", "[\"" + identifier + "\"]"))
                .getAsJsonObject().getAsJsonArray("files");
    }

    private static JsonElement result(String answer) {
        JsonObject object = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, "rpc", object.get("type").getAsString());
        return object.has("result") ? object.get("result") : object;
    }
}
