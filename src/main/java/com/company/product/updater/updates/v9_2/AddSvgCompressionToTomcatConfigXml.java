/*
 * Adds image/svg+xml at the front of the compressibleMimeType list in the two Tomcat server XML
 * files. A file is skipped when it is missing or not both readable and writable. IO errors are
 * printed and swallowed.
 */
package com.company.product.updater.updates.v9_2;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class AddSvgCompressionToTomcatConfigXml extends AbstractCustomTaskChange {

    /**
     * Matches only a list that starts with text/html; a list that starts with another type is not
     * changed.
     */
    private static final String STRING_FROM = "compressibleMimeType=\"text/html";
    /**
     * Example: compressibleMimeType="text/html,text/xml" becomes
     * compressibleMimeType="image/svg+xml,text/html,text/xml".
     */
    private static final String STRING_TO = "compressibleMimeType=\"image/svg+xml,text/html";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("looking for compressableMimeType to add image/svg+xml.");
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
                // Reads and writes in the platform default charset.
                String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
                int start = sourceConfig.indexOf(from);
                // A second run finds no match, because after the edit the quote is followed by
                // image/svg+xml and not text/html; it then only logs that the token is missing.
                if (start > 0) {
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
