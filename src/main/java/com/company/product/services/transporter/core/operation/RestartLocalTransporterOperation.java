/*
 * Restarts the transporter services on the local machine. On Windows it stops and then starts the
 * bhsvc service through cmd.exe, and on Unix it runs a bundled shell script from a temporary copy.
 * On any other system it logs an error and does nothing. Any failure is wrapped in
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestartLocalTransporterOperation {

    @Autowired @Qualifier("AlerterTransporter")
                                                       private Alerter           alerter;

    private static final String                        RESOURCE_FOLDER               = "scripting/agent/";
    private static final String                        BHSVC                         = "bhsvc";
    private static final String                        LINUX_RESTART_TRANSPORTER_SCRIPT = "restart_transporter_svcs.sh";

    public void run() throws TransporterServiceException {
        try {
            alerter.l7info("services.transporter.restart.execute");
            // The done message is logged only when a restart was actually attempted, so an
            // unsupported system logs just its error.
            boolean restarted = false;
            if(OsUtils.isWindows()){
                // The service is stopped first and started second, in that order.
                OsUtils.executeCmd(new String[] { "cmd.exe", "/c", "net", "stop", "bhsvc" });
                OsUtils.executeCmd(new String[] { "cmd.exe", "/c", "net", "start", "bhsvc" });
                restarted = true;
            }else if(OsUtils.isUnix()){
                String script = LINUX_RESTART_TRANSPORTER_SCRIPT;

                // The script is copied out of the classpath because /bin/sh needs a file path. The
                // file is created fresh under a unique name for each run.
                File tmpDir = new File(System.getProperty("java.io.tmpdir"));
                File scriptFile = null;

                try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
                    // The temporary file name starts with the script name, and the null suffix
                    // makes Files.createTempFile use ".tmp".
                    scriptFile = Files.createTempFile(tmpDir.toPath(), script, null).toFile();
                    FileUtils.copyInputStreamToFile(scriptStream, scriptFile);
                    // The copy is marked executable before it is run through /bin/sh.
                    OsUtils.executeCmd(new String[] { "chmod", "755", scriptFile.getAbsolutePath() });
                    OsUtils.executeCmd(new String[] { "/bin/sh", scriptFile.getAbsolutePath() });
                } finally {
                    // The copy is deleted whether or not the script succeeded. deleteQuietly
                    // accepts null, which covers the case where createTempFile threw.
                    FileUtils.deleteQuietly(scriptFile);
                }

                restarted = true;
            }
            else {
                alerter.l7error("services.transporter.restart.os.not.supported");
            }
            if(restarted){
                alerter.l7info("services.transporter.restart.done");
            }
        }
        catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
