/*
 * Turns each Tomcat connector that ends with a self-closing bindOnInit="false"/> into an open
 * element that holds an HTTP/2 UpgradeProtocol child with its own compression settings, then
 * closes it with </Connector>. It works by plain text replacement in both server XML files. A file
 * is skipped when it is missing or not writable.
 */
package com.company.product.updater.updates.v9_2;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class AllowHttp2InTomcatConfigXml extends AbstractCustomTaskChange {

    /**
     * Matches only when bindOnInit="false" comes right before the self-closing end of the element.
     */
    private static final String STRING_FROM = "bindOnInit=\"false\"/>";
    /**
     * Swaps the closing "/>" for ">" plus the child element and an explicit </Connector>, so the
     * element stays well formed; the child turns compression on above 2048 bytes for the listed
     * MIME types, including image/svg+xml.
     */
    private static final String STRING_TO =
            "bindOnInit=\"false\">\n                   <UpgradeProtocol className=\"org" +
                    ".apache.coyote.http2.Http2Protocol\"\n" +
                    "                           compression=\"on\" compressionMinSize=\"2048\"\n" +
                    "                           " +
                    "compressibleMimeType=\"image/svg+xml,text/html,text/xml,text/plain,text/css" +
                    ",text/javascript,text/json,application/x-javascript,application/javascript," +
                    "application/json\"/>\n" +
                    "        </Connector>";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("looking for Connector to add UpgradeProtocol.");
            updateConfig(new File("tomcat/conf/server-linux.xml"), STRING_FROM, STRING_TO);
            updateConfig(new File("tomcat/conf/server-windows.xml"), STRING_FROM, STRING_TO);
            log("done.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void updateConfig(File xmlConfig, String from, String to) {
        if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
            try {
                String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
                int start = sourceConfig.indexOf(from);
                // After the edit the text reads bindOnInit="false"> without the slash, so a second
                // run finds no match and adds no second child.
                if (start > 0) {
                    // Every matching connector in the file gets the UpgradeProtocol child.
                    String resultConfig = sourceConfig.replace(from, to);
                    FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
                    log("replaced " + from + " with " + to + " in " + xmlConfig.getAbsolutePath());
                } else {
                    log("cannot find the " + from + " token.");
                }
            } catch (IOException e) {
                // The failure is only printed, so execute still logs done and the change succeeds.
                e.printStackTrace();
            }
        }
    }
}
