/*
 * Migration step that deletes one exact HTTP/2 UpgradeProtocol block from the Linux and Windows
 * Tomcat server configuration files. It works by plain text replacement rather than XML parsing.
 * execute calls updateConfig once per file, with the same block and an empty replacement. Errors
 * that escape updateConfig become CustomChangeException.
 */
package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class DisableHttp2InTomcatConfigXml extends AbstractCustomTaskChange {

    /**
     * The match is character for character, including the leading spaces and the \n line endings.
     * A file with different indentation or CRLF line endings is left unchanged.
     */
    private static final String STRING_FROM = "                   <UpgradeProtocol className=\"org.apache.coyote.http2.Http2Protocol\"\n" +
            "                           compression=\"on\" compressionMinSize=\"2048\"\n" +
            "                           compressibleMimeType=\"image/svg+xml,text/html,text/xml,text/plain,text/css,text/javascript,text/json,application/x-javascript,application/javascript,application/json\"/>\n";
    private static final String STRING_TO = "";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("looking for Connector to remove UpgradeProtocol.");
            updateConfig(new File("tomcat/conf/server-linux.xml"), STRING_FROM, STRING_TO);
            updateConfig(new File("tomcat/conf/server-windows.xml"), STRING_FROM, STRING_TO);
            log("done.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }


    private void updateConfig(File xmlConfig, String from, String to) {
        // A file that is missing, unreadable or not writable is skipped without any log entry.
        if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
            try {
                String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
                int start = sourceConfig.indexOf(from);
                if (start > 0) {
                    String resultConfig = sourceConfig.replace(from, to);
                    FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
                    log("replaced " + from + " with " + to + " in " + xmlConfig.getAbsolutePath());
                } else {
                    log("cannot find the " + from + " token.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
