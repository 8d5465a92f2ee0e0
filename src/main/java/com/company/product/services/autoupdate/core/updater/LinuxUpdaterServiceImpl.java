/*
 * Stages a self-contained update bundle on Linux and hands it to a shell script. upgrade builds
 * everything in the Java temp folder: a properties file (OS type, EC2 flag, working directory, web
 * UI port), the updater script, the daemon package's class files, a copy of the local jre folder
 * and three bundled start scripts. It then marks the executables, moves the folder to a fixed
 * install location and runs the updater start script there. Each external step goes through
 * executeCmd, which turns a nonzero exit into an AutoUpdateServiceException carrying the command's
 * output. cleanup and dumpLog only log their failures through the alerter and never throw.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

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
 * Prototype scope makes Spring create a new instance for each injection or lookup, although no
 * per-call state is kept in fields.
 */
@Component("LinuxUpdaterService")
@Scope("prototype")
public class LinuxUpdaterServiceImpl implements UpdaterService {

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

    /**
     * Supplies the EC2 instance id, and a non-null id marks the host as EC2.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * Source of the webui.port value that is written as svc.port.
     */
    @Autowired
    private UserdataSettingsService userdataSettingsService;

    // ---------------------------
    // paths ----------------------
    // ---------------------------

    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
    /**
     * Created with mkdir -p before the move, so the move target's parent always exists.
     */
    private static final String LINUX_TEMP_DIR = "/opt/product/tmp";
    /**
     * The trailing slash matters because file names are appended directly, e.g.
     * LINUX_INSTALL_TEMP_DIR + "startupdsvc.sh" gives /opt/product/tmp/autoupdate/startupdsvc.sh.
     */
    private static final String LINUX_INSTALL_TEMP_DIR = LINUX_TEMP_DIR + "/autoupdate/";
    private static final String RESOURCE_FOLDER = "scripting/autoupdate/";
    private static final String START_UPDATER_SERVICE_SCRIPT = "startupdsvc.sh";
    private static final String START_SERVICE_SCRIPT = "start";
    private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";
    /**
     * Turns the daemon's class name into a resource path, e.g.
     * com/company/product/services/autoupdate/daemon/ProductUpdateDaemon.
     */
    private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
    /**
     * Keeps everything up to and including the last slash, so it becomes
     * com/company/product/services/autoupdate/daemon/, the package folder used for the class glob
     * and the copy target.
     */
    private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);
    /**
     * Resolved against the process working directory, not the temp folder.
     */
    private static final String JRE_PATH = "jre";

    private static final String UNIX_JAVA_BIN = "/bin/java";
    private static final String UNIX_UPDATER_FILE_NAME = "Product_Updater.sh";
    /**
     * Read only by dumpLog, which copies it into the service's log folder.
     */
    private static final String LINUX_PATH_INSTALL_LOG = "/tmp/product-install.log";
    private static final String CONFIG_PROPERTIES_FILE_NAME = "Product_Updater.properties";
    private static final String LINUX_MODE = "linux";

    @Override
    public void upgrade(File updaterFile) throws AutoUpdateServiceException, InterruptedException {
        // Interruption is rethrown unchanged, and every other Throwable, Errors included, is
        // wrapped in AutoUpdateServiceException.
        try {
            // 1) create all needed folder and sub folders
            // 1.1) tmp dir (java temp)
            File tmpDir = new File(TEMP_DIR);
            // An existing folder is reused without clearing it; only the jre subfolder is deleted
            // before copying.
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            // 2) put configuration file
            // 2.1) generate configuration properties
            final Properties config = new Properties();
            config.put(CONFIG_OS_TYPE_KEY, LINUX_MODE);
            config.put(CONFIG_EC2_FLAG_KEY, isRunningOnEc2Instance());
            // The absolute path of an empty File is the process's current working directory.
            config.put(CONFIG_SVC_PATH_KEY, new File("").getAbsolutePath());
            // Properties extends Hashtable, so a null setting value makes put throw
            // NullPointerException, which the outer catch wraps and which fails the upgrade.
            config.put(CONFIG_SVC_PORT_KEY, userdataSettingsService.getValue("webui.port"));

            // 2.2) put configuration file
            final File propertiesFile = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
            if (!propertiesFile.exists()) {
                propertiesFile.createNewFile();
            }

            // FileWriter truncates the file, so values from an earlier run are fully replaced.
            try (final FileWriter writer = new FileWriter(propertiesFile)) {
                config.store(writer, "Updater properties");
            }

            // 3) put updater script
            final File scriptTargetFile = new File(tmpDir, UNIX_UPDATER_FILE_NAME);
            FileUtils.copyFile(updaterFile, scriptTargetFile);

            // 4) put all daemons
            // 4.1) daemon under AutoUpdate
            final Resource[] resources = resourceResolver.getResources("classpath:" + DAEMON_FOLDER + "*.class");
            for (Resource resource : resources) {
                try (InputStream resourceStream = resource.getInputStream()) {
                    // The package path is kept under tmpDir, so tmpDir can later serve as the
                    // classpath root for the daemon.
                    final File cpFile = new File(tmpDir, DAEMON_FOLDER + resource.getFilename());
                    FileUtils.copyInputStreamToFile(resourceStream, cpFile);
                }
            }

            // 5) copy JRE
            // 5.1) get JRE folder
            final File jreFolder = new File(JRE_PATH);

            // 5.2) copy it to temp dir
            final File jreFolderTemp = new File(tmpDir, JRE_PATH);
            // Deleting first ensures files missing from the source jre don't linger from an
            // earlier run.
            if (jreFolderTemp.exists()) {
                FileUtils.deleteQuietly(jreFolderTemp);
            }
            // Fails with an IOException if no jre folder exists in the working directory.
            FileUtils.copyDirectory(jreFolder, jreFolderTemp);

            // 6) copy start service script to local temp
            final File startUpdaterFile = new File(tmpDir, START_UPDATER_SERVICE_SCRIPT);
            final File startFile = new File(tmpDir, START_SERVICE_SCRIPT);
            final File startServicesFile = new File(tmpDir, START_PRODUCT_SERVICES_SCRIPT);
            // All three scripts come from the bundled scripting/autoupdate/ resources, and the try
            // block closes all three streams.
            try (final InputStream startUpdaterStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_UPDATER_SERVICE_SCRIPT);
                    final InputStream startStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_SERVICE_SCRIPT);
                    final InputStream startServicesStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_PRODUCT_SERVICES_SCRIPT)) {

                FileUtils.copyInputStreamToFile(startUpdaterStream, startUpdaterFile);
                FileUtils.copyInputStreamToFile(startStream, startFile);
                FileUtils.copyInputStreamToFile(startServicesStream, startServicesFile);
            }

            // 7) set permissions and run script
            final String scriptTargetAbsolutePath = scriptTargetFile.getAbsolutePath();
            final String startUpdaterAbsolutePath = startUpdaterFile.getAbsolutePath();
            final String startAbsolutePath = startFile.getAbsolutePath();

            // Points to the copied Unix java binary, e.g. <tmp>/autoupdate/jre/bin/java.
            final String javawFilePath = jreFolderTemp.getAbsolutePath() + UNIX_JAVA_BIN;
            // Execute bits are set explicitly on the copied java binary, the updater script and
            // two start scripts; startsvcs.sh is not chmodded here.
            executeCmd("chmod", "755", javawFilePath);

            executeCmd("chmod", "755", scriptTargetAbsolutePath);
            executeCmd("chmod", "755", startUpdaterAbsolutePath);
            executeCmd("chmod", "755", startAbsolutePath);

            // move to install temp dir and run
            executeCmd("mkdir", "-p", LINUX_TEMP_DIR);
            // The old target must be gone, because mv into an existing directory would nest
            // autoupdate inside it instead of renaming to it.
            executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR);
            // After the move, TEMP_DIR no longer exists until the next step recreates it.
            executeCmd("mv", TEMP_DIR, LINUX_INSTALL_TEMP_DIR);

            // recreate java temp dir with a copy of the properties file
            executeCmd("mkdir", TEMP_DIR);
            executeCmd("cp", LINUX_INSTALL_TEMP_DIR + CONFIG_PROPERTIES_FILE_NAME, TEMP_DIR);

            // Runs the script through /bin/sh, and executeCmd blocks until it exits and fails on a
            // nonzero code.
            executeCmd("/bin/sh", LINUX_INSTALL_TEMP_DIR + START_UPDATER_SERVICE_SCRIPT);
        } catch (InterruptedException ie) {
            throw ie;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    @Override
    public void cleanup() {
        try {
            // rm -rf exits 0 when the folder is already gone, so repeated cleanups are harmless;
            // other failures are only logged.
            executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR);
        } catch (Throwable t) {
            alerter.error(t.getMessage());
        }
    }

    @Override
    public void dumpLog() {
        try {
            File logFile = new File(LINUX_PATH_INSTALL_LOG);
            // Relative to the working directory; copyFile creates missing parent folders and
            // overwrites an earlier dump.
            File dumpFile = new File("logs/0/install-dump.log");
            FileUtils.copyFile(logFile, dumpFile);
        } catch (IOException e) {
            // A missing installer log ends here as a logged IOException rather than a thrown one.
            alerter.error(e);
        }
    }

    /**
     * Util methods
     */

    private void executeCmd(String... command) throws AutoUpdateServiceException, IOException, InterruptedException {
        // Stderr is merged into stdout so that the single read below drains both. Arguments go to
        // the program directly, with no shell parsing.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        Process process = builder.start();

        // Output is read to end before waiting, so the child never blocks on a full pipe.
        String output = output(process.getInputStream());

        int exitCode = process.waitFor();
        // Each command and its exit code are logged, whether it succeeded or not.
        alerter.l7info("autoupdate.run.updater.script.return.exit.code", new Object[]{StringUtils.join(command, " "), exitCode});

        if (exitCode != 0) {
            // Output is reported only on failure; on success it is discarded.
            throw new AutoUpdateServiceException(output);
        }
    }

    /**
     * Uses the platform default charset and appends the system line separator after every line,
     * the last included; an empty stream gives "".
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
        // Returned as a String because Properties.store casts every value to String.
        return Boolean.toString(configurationInfoService.getLocalEc2InstanceId() != null);
    }
}
