/*
 * Renames the compressableMimeType attribute to compressibleMimeType in the two Tomcat server XML
 * files by plain text replacement, skipping a file that is missing or not both readable and
 * writable. IO errors are printed and swallowed.
 */
package com.company.product.updater.updates.v9_2;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class UpdateCompressableMimeTypeInTomcatConfigXml extends AbstractCustomTaskChange {

    /**
     * Only the exact spelling compressableMimeType matches.
     */
    private static final String STRING_FROM = "compressableMimeType";
    private static final String STRING_TO = "compressibleMimeType";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("looking for compressableMimeType.");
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
                // AddSvgCompressionToTomcatConfigXml matches only the compressibleMimeType
                // spelling, so a file still using the old spelling is not changed by it.
                if (start > 0) {
                    // Every occurrence is renamed; a second run finds no old spelling and only
                    // logs that the token is missing.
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
