/*
 * Stages the same bundle as the Linux updater on Windows (properties, updater executable, daemon
 * classes and a jre copy) but leaves it in the Java temp folder. It then launches the daemon class
 * directly with the copied java.exe and that folder as the classpath. executeCmd waits for the
 * daemon to exit and turns a nonzero exit into an AutoUpdateServiceException with its output.
 * cleanup deletes the whole temp folder silently, and dumpLog copies the installer log into the
 * service's log folder.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection or lookup a fresh instance.
 */
@Component("WindowsUpdaterService")
@Scope("prototype")
public class WindowsUpdaterServiceImpl implements UpdaterService {

    // ---------------------------
    // special --------------------
    // ---------------------------

    @Autowired @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    // ---------------------------
    // services & resources -------
    // ---------------------------

    @Autowired
    ResourcePatternResolver resourceResolver;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    // ---------------------------
    // paths ----------------------
    // ---------------------------

    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
    private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
    private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);
    private static final String DAEMON_NAME = DAEMON_PATH.substring(DAEMON_PATH.lastIndexOf("/") + 1);
    private static final String JRE_PATH = "jre";

    /**
     * Appended to the copied jre's absolute path, e.g. <tmp>/autoupdate/jre\bin\java.exe.
     */
    private static final String WINDOWS_JAVA_BIN = "\\bin\\java.exe";
    /**
     * The given updater file is always copied under this name, whatever its own name is.
     */
    private static final String WINDOWS_UPDATER_FILE_NAME = "Product_Updater.exe";
    /**
     * Java accepts forward slashes in Windows paths, so this resolves to the install.log file at
     * the root of C:.
     */
    private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";
    private static final String CONFIG_PROPERTIES_FILE_NAME = "Product_Updater.properties";
    private static final String WINDOWS_MODE = "windows";

    @Override
    public void upgrade(File updaterFile) throws AutoUpdateServiceException, InterruptedException {
        try {
            // 1) create all needed folder and sub folders
            // 1.1) tmp dir (java temp)
            File tmpDir = new File(TEMP_DIR);
            // An existing folder is reused; only the jre subfolder is replaced below.
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            // 2) put configuration file
            // 2.1) generate configuration properties
            final Properties config = new Properties();
            config.put(CONFIG_OS_TYPE_KEY, WINDOWS_MODE);
            config.put(CONFIG_EC2_FLAG_KEY, isRunningOnEc2Instance());
            config.put(CONFIG_SVC_PATH_KEY, new File("").getAbsolutePath());
            // A null port value makes Hashtable's put throw NullPointerException, which the outer
            // catch wraps.
            config.put(CONFIG_SVC_PORT_KEY, userdataSettingsService.getValue("webui.port"));

            // 2.2) put configuration file
            final File propertiesFile = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
            if (!propertiesFile.exists()) {
                propertiesFile.createNewFile();
            }

            try (final FileWriter writer = new FileWriter(propertiesFile)) {
                config.store(writer, "Updater properties");
            }

            // 3) put updater executable
            final File scriptTargetFile = new File(tmpDir, WINDOWS_UPDATER_FILE_NAME);
            FileUtils.copyFile(updaterFile, scriptTargetFile);

            // 4) put all daemons
            // 4.1) daemon under AutoUpdate
            final Resource[] resources = resourceResolver.getResources("classpath:" + DAEMON_FOLDER + "*.class");
            for (Resource resource : resources) {
                try (InputStream resourceStream = resource.getInputStream()) {
                    // Mirroring the package path under tmpDir lets the -cp tmpDir argument below
                    // resolve the daemon class.
                    final File cpFile = new File(tmpDir, DAEMON_FOLDER + resource.getFilename());
                    FileUtils.copyInputStreamToFile(resourceStream, cpFile);
                }
            }

            // 5) copy JRE
            // 5.1) get JRE folder
            final File jreFolder = new File(JRE_PATH);

            // 5.2) copy it to temp dir
            final File jreFolderTemp = new File(tmpDir, JRE_PATH);
            // Deleting first keeps stale files from an earlier copy out of the new jre.
            if (jreFolderTemp.exists()) {
                FileUtils.deleteQuietly(jreFolderTemp);
            }
            FileUtils.copyDirectory(jreFolder, jreFolderTemp);

            // 6) run update daemon
            final String javawFilePath = jreFolderTemp.getAbsolutePath() + WINDOWS_JAVA_BIN;
            // Paths are wrapped in quotes so that spaces in the temp path stay within one
            // argument. The call blocks until the daemon exits, so upgrade returns only after it
            // finishes.
            executeCmd("\"" + javawFilePath + "\"", "-cp", "\"" + tmpDir.getAbsolutePath() + "\"", ProductUpdateDaemon.class.getName());
        } catch (InterruptedException ie) {
            // Interruption passes through unwrapped, while all other failures become
            // AutoUpdateServiceException.
            throw ie;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    @Override
    public void cleanup() {
        File tmpDir = new File(TEMP_DIR);
        if (tmpDir.exists()) {
            // deleteQuietly swallows failures, so a locked file just leaves the folder behind with
            // nothing reported.
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    @Override
    public void dumpLog() {
        try {
            File logFile = new File(WINDOWS_PATH_INSTALL_LOG);
            // Relative to the working directory, and it overwrites any earlier dump.
            File dumpFile = new File("logs/0/install-dump.log");
            FileUtils.copyFile(logFile, dumpFile);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    /**
     * Util methods
     */

    private void executeCmd(String... command) throws AutoUpdateServiceException, IOException, InterruptedException {
        // Merging stderr into stdout lets one reader drain the process completely.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        Process process = builder.start();

        String processOutput = output(process.getInputStream());
        int exitCode = process.waitFor();
        alerter.l7info("autoupdate.run.updater.script.return.exit.code", new Object[]{StringUtils.join(command, " "), exitCode});

        // On success the collected output is discarded, and only the exit code is logged.
        if (exitCode != 0) {
            // Output is drained before waiting and reported only on failure.
            throw new AutoUpdateServiceException(processOutput);
        }
    }

    /**
     * Reads with the default charset and ends every line with the system separator; an empty
     * stream yields "".
     */
    private static String output(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + System.getProperty("line.separator"));
            }
        }

        return sb.toString();
    }

    private String isRunningOnEc2Instance() {
        // "true" or "false" as a String, since Properties.store casts each value to String.
        return Boolean.toString(configurationInfoService.getLocalEc2InstanceId() != null);
    }
}
