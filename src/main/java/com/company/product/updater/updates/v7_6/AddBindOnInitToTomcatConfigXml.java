/*
 * Edits the two Tomcat server XML files under the relative tomcat/conf path, adding
 * bindOnInit="false" right after each SSLEnabled="true" attribute. A file is skipped without a log
 * line when it is missing or not both readable and writable. An IO error is printed and swallowed,
 * so the change still succeeds.
 */
package com.company.product.updater.updates.v7_6;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.io.IOException;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

public class AddBindOnInitToTomcatConfigXml extends AbstractCustomTaskChange {

    private static final String SSL_ENABLED_TOKEN = "SSLEnabled=\"true\"";
    private static final String BIND_ON_INIT_FALSE = "bindOnInit=\"false\"";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            log("looking for bindOnInit.");
            updateConfig(new File("tomcat/conf/server-linux.xml"), SSL_ENABLED_TOKEN, BIND_ON_INIT_FALSE);
            updateConfig(new File("tomcat/conf/server-windows.xml"), SSL_ENABLED_TOKEN, BIND_ON_INIT_FALSE);
            log("done.");
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void updateConfig(File xmlConfig, String from, String newAttr) {

        // Missing or read-only files are skipped silently, so only the platform files that exist
        // get changed.
        if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
            try {
                String sourceConfig = FileUtils.readFileToString(xmlConfig);
                int start = sourceConfig.indexOf(from);
                // The contains check makes the edit run once: when bindOnInit="false" already
                // appears anywhere in the file, the file is left as is.
                if (start > 0 && !sourceConfig.contains(newAttr)) {
                    // Example: SSLEnabled="true" becomes SSLEnabled="true" bindOnInit="false"
                    // followed by a space, which keeps the next attribute separated.
                    String to = from + " " + newAttr + " ";
                    // find "SSLEnabled="true"" then add bindOnInit=\"false\"
                    String resultConfig = sourceConfig.replace(from, to);
                    // replace changes every occurrence, so each SSL-enabled connector gets the
                    // attribute; the file is read and written in the platform default charset.
                    FileUtils.writeStringToFile(xmlConfig, resultConfig);
                    log("replaced " + from + " with " + to + " in " + xmlConfig.getAbsolutePath());
                } else {
                    log("cannot find the SSLEnabled token or the bindOnInit is already existing.");
                }
            } catch (IOException e) {
                // The failure is only printed, so execute still logs done and the change is not
                // marked failed.
                e.printStackTrace();
            }
        }

    }

}
