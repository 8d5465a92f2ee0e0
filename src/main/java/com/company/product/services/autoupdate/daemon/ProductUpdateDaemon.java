/*
 * Backs up an installed product, runs a platform-specific updater, and rolls back if the product
 * stops answering. main loads a properties file from the autoupdate temp directory, then chooses
 * Windows or Linux mode from os.type. It copies product files into a backup folder and runs the
 * updater if it is present. It then polls a local HTTPS endpoint until the product answers. If the
 * product never answers, or an exception occurs after the updater started, the backup is restored
 * and services are restarted. On exceptions, a failure report is also posted to a local router
 * endpoint. The static config is shared state: every helper that reads svc.port or ec2.flag
 * depends on main having loaded it first. Cleanup of the installer, the config and the backup
 * always runs last.
 */
package com.company.product.services.autoupdate.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

public class ProductUpdateDaemon {
    /**
     * Linux-only working directory holding the updater script, the start-services script and the
     * backup; on Windows, TEMP_DIR takes its place.
     */
    private static final String LINUX_INSTALL_TEMP_DIR = "/opt/acme/tmp/autoupdate";

    /**
     * The properties file is always read from here on both platforms; on Windows this directory
     * also holds the updater and the backup.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";

    private static final String LINUX_UPDATER_FILE_NAME = "ACME_Updater.sh";
    private static final String WINDOWS_UPDATER_FILE_NAME = "ACME_Updater.exe";
    private static final String CONFIG_PROPERTIES_FILE = "ACME_Updater.properties";
    private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";
    private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";

    /**
     * Captures the decimal code from the install log's last line, e.g. "Exit code: 3" yields group
     * 1 = 3.
     */
    private static final String WINDOWS_EXIT_CODE_PATTERN = "Exit code:\\s+(\\d+)";
    /**
     * Used both for a nonzero code found in the Windows log and for a process that exits nonzero
     * with blank output.
     */
    private static final String RUN_FAILED_MESSAGE = "The updater execution run has failed! (Exit code: %d)";

    private static final String WINDOWS_DIRECTOR_SERVICE_NAME = "backup_replication";
    private static final String WINDOWS_TRANSPORTER_SERVICE_NAME = "bhsvc";

    private static final String WINDOWS_MODE = "windows";
    private static final String LINUX_MODE = "linux";

    /**
     * Created under the install temp directory; it is wiped before each backup and again when main
     * ends.
     */
    private static final String BACKUP_FOLDER = "AcmeBackup";
    /**
     * Unlike the logs and updates exclusions, exclusions built from this are not anchored to the
     * product folder, so they match a userdata folder at any depth.
     */
    private static final String USERDATA_FOLDER = "userdata";

    /**
     * One probe per second, so the product gets about 30 seconds to answer before rollback.
     */
    private static final int WAITING_PRODUCT_START_RETRIES = 30;

    private static final String CONFIG_OS_TYPE_KEY = "os.type";
    private static final String CONFIG_SVC_PATH_KEY = "svc.path";
    private static final String CONFIG_EC2_FLAG_KEY = "ec2.flag";
    private static final String CONFIG_SVC_PORT_KEY = "svc.port";

    /**
     * Loaded once at the start of main; checkProductSystemState, runProductUpdaterInLinux and
     * callbackOnFailure read keys from it and so must run after the load.
     */
    private static final Properties config = new Properties();

    private static final String TLS = "TLSv1.2";
    private static final String UTF8 = "UTF-8";

    /**
     * RESPONSE means a probe's POST and read completed without any exception, whatever the body
     * said.
     */
    private enum SYSTEM_STATE{
        RESPONSE,
        NO_RESPONSE
    }

    private static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted( java.security.cert.X509Certificate[] certs, String authType ) {
        }

        @Override
        public void checkServerTrusted( java.security.cert.X509Certificate[] certs, String authType ) {
        }

    } };

    public static void main(String[] args) throws Exception {
        File installerFile = null;
        File configFile = null;
        File backupDir = null;
        String productPath = null;
        boolean isWindows = false;
        // Set just before the updater runs; the catch block restores and restarts services only
        // when this is true, so a failure while loading config or taking the backup leaves the
        // product untouched.
        boolean updaterStarted = false;

        try {
            File tmpDir = new File(TEMP_DIR);
            configFile = new File(tmpDir, CONFIG_PROPERTIES_FILE);

            try(InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                config.load(reader);
            }

            String osType = config.getProperty(CONFIG_OS_TYPE_KEY);
            // A missing or unknown os.type ends the run quietly: finally still deletes the config
            // file, but System.exit is skipped and main simply returns.
            if (!WINDOWS_MODE.equalsIgnoreCase(osType) && !LINUX_MODE.equalsIgnoreCase(osType)) {
                return;
            }

            isWindows = WINDOWS_MODE.equalsIgnoreCase(osType);
            productPath = config.getProperty(CONFIG_SVC_PATH_KEY);

            File installTempDir = new File(isWindows ? TEMP_DIR : LINUX_INSTALL_TEMP_DIR);
            backupDir = new File(installTempDir, BACKUP_FOLDER);
            // A failed copy throws here while updaterStarted is still false, so the failure is
            // reported without a restore.
            backupProduct(backupDir, productPath);

            // If the directory or the updater is missing, nothing is installed, but the health
            // check below still runs.
            if (installTempDir.exists()) {
                installerFile = new File(installTempDir,
                        isWindows ? WINDOWS_UPDATER_FILE_NAME : LINUX_UPDATER_FILE_NAME);

                if (installerFile.exists()) {
                    updaterStarted = true;
                    if (isWindows) {
                        runProductUpdaterInWindows(installerFile);
                    } else {
                        runProductUpdaterInLinux(installerFile);
                    }
                }
            }

            // count numbers the probes; a failed probe sleeps and retries while count < 30, giving
            // at most 30 probes and 29 sleeps. The first RESPONSE breaks out with
            // failToStartProduct still false.
            boolean failToStartProduct = false;
            int count = 0;
            while (true) {
                count += 1;
                SYSTEM_STATE systemState = checkProductSystemState();
                if (!SYSTEM_STATE.RESPONSE.equals(systemState)) {
                    if (count < WAITING_PRODUCT_START_RETRIES) {
                        Thread.sleep(1000L);
                        continue;
                    }

                    failToStartProduct = true;
                }

                break;
            }

            // A rollback after timeout runs even if no updater was started, and it does not call
            // callbackOnFailure; only exceptions reach the failure report.
            if (failToStartProduct) {
                restoreProduct(backupDir, productPath);
                if (isWindows) {
                    startProductServicesInWindows();
                } else {
                    startProductServicesInLinux();
                }
            }
        } catch (Exception ex) {
            String failureReason = ex.getMessage();
            if (updaterStarted) {
                // A restore I/O failure is printed and does not stop the service restart or the
                // failure callback.
                try {
                    restoreProduct(backupDir, productPath);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (isWindows) {
                    startProductServicesInWindows();
                } else {
                    startProductServicesInLinux();
                }
            }
            callbackOnFailure(failureReason);
        } finally {
            // Runs on every path, including the early return; an exception from Files.delete here
            // escapes main.
            if (installerFile != null && installerFile.exists()) {
                Files.delete(installerFile.toPath());
            }

            if (configFile != null && configFile.exists()) {
                Files.delete(configFile.toPath());
            }

            // Deleted only after the restore decisions above have used the backup.
            deleteBackupFiles(backupDir);
        }

        // Reached only when the try or catch finishes without returning or throwing.
        System.exit(0);
    }

    /**
     * Clears any earlier backup, then copies each regular file kept by filterPaths into backupDir
     * at its path relative to productFolder. For example, with productFolder /srv/p,
     * /srv/p/bin/a.jar goes to backupDir/bin/a.jar. Copy errors are recorded inside the lambda, so
     * the walk always finishes, and then a single exception is thrown.
     */
    static void backupProduct(File backupDir, String productFolder) throws Exception {
        deleteBackupFiles(backupDir);
        // A one-element array because the lambda may only capture effectively final variables yet
        // must record a failure.
        final boolean[] result = {true};

        try(Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            filterPaths(productFolder, paths)
                    .forEach(path -> {
                        Path targetPath = Paths.get(backupDir.getAbsolutePath(),
                                path.toString().replace(productFolder, ""));
                        try {
                            Files.createDirectories(targetPath.getParent());
                            // No REPLACE_EXISTING is needed, since deleteBackupFiles has just
                            // emptied the target tree.
                            Files.copy(path, targetPath);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            result[0] = false;
                        }
                    });
        }

        if (!result[0]) {
            throw new Exception("The updater cannot backup the whole product!");
        }
    }

    /**
     * Reverse ordering of the walked paths puts children before their parent, so each directory is
     * already empty when it is deleted. File.delete results are ignored, and a null or missing
     * directory is a no-op.
     */
    static void deleteBackupFiles(File backupDir) throws IOException {
        if (backupDir != null && backupDir.exists()) {
            try(Stream<Path> paths = Files.walk(backupDir.toPath())) {
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    /**
     * POSTs requestType=GET_SYSTEM_STATE as a form body to the openApi endpoint on svc.port and
     * reads the whole reply. Any exception maps to NO_RESPONSE, including a refused connection or
     * an error status that makes getInputStream throw.
     */
    private static SYSTEM_STATE checkProductSystemState() {
        try {
            SSLContext ctx = SSLContext.getInstance(TLS);
            ctx.init(null, trustAllCerts, new SecureRandom());
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);

            String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);
            String urlParameters = "requestType=GET_SYSTEM_STATE";
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            URLConnection connection = new URL("https://localhost:" + svcPort + "/c/openApi").openConnection();

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The length is the UTF-8 byte count, which is 28 for this ASCII body.
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);

            try(OutputStream output = connection.getOutputStream()) {
                output.write(postData);
            }

            StringBuffer sb = new StringBuffer();
            try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line + '\n');
                }
            }

            // The body is only printed; its arrival alone decides the result.
            System.out.println(sb);

            return SYSTEM_STATE.RESPONSE;
        } catch (Exception ex) {
            return SYSTEM_STATE.NO_RESPONSE;
        }
    }

    /**
     * Works in two passes. The first copies every backed-up file back to the same relative path
     * under productFolder, overwriting what is there. The second deletes product files that
     * filterPaths keeps but that have no backup copy, such as files the updater added. Excluded
     * folders such as logs are never touched. Per-file errors are printed and skipped; only a
     * failed walk throws.
     */
    static void restoreProduct(File backupDir, String productFolder) throws IOException {
        try(Stream<Path> paths = Files.walk(backupDir.toPath())) {
            paths.filter(file -> Files.isRegularFile(file))
                    .forEach(path -> {
                        String filePath = path.toString();
                        Path targetPath = Paths.get(productFolder, filePath.replace(backupDir.getAbsolutePath(), ""));

                        try {
                            // Parents are recreated first in case the updater removed a whole
                            // directory.
                            if (Files.notExists(targetPath)) {
                                Files.createDirectories(targetPath.getParent());
                                Files.createFile(targetPath);
                            }

                            Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    });
        }

        // Remove product files that have no counterpart in the backup
        try(Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            filterPaths(productFolder, paths).forEach(path -> {
                Path originalPath = Paths.get(backupDir.getAbsolutePath(),
                        path.toString().replace(productFolder, ""));

                // For example, productFolder/bin/new.jar is kept only if backupDir/bin/new.jar
                // exists.
                if (Files.notExists(originalPath)) {
                    try {
                        Files.delete(path);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each service start is tried separately, so the second start is attempted even when the first
     * throws.
     */
    private static void startProductServicesInWindows() {
        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_DIRECTOR_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_TRANSPORTER_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed rather than thrown, so main's catch block still reaches
     * callbackOnFailure.
     */
    private static void startProductServicesInLinux() {
        try {
            File installTempDir = new File(LINUX_INSTALL_TEMP_DIR);
            File scriptFile = new File(installTempDir, START_PRODUCT_SERVICES_SCRIPT);
            executeCmd("/bin/sh", scriptFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runProductUpdaterInLinux(File installerFile) throws Exception {
        // Boolean.parseBoolean is true only for "true" in any case; a missing or other value runs
        // the script without -e.
        boolean ec2Flag = Boolean.parseBoolean(config.getProperty(CONFIG_EC2_FLAG_KEY));
        String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();

        if (ec2Flag) {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-e", "-u", "--eula-accept", "-n");
        } else {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-u", "--eula-accept", "-n");
        }
    }

    /**
     * executeCmd throws on a nonzero process exit. After a zero exit, only the last line of
     * c:/install.log is checked; a last line without the pattern, or an empty log, counts as
     * success. A missing log throws, which main treats as a failure.
     */
    static void runProductUpdaterInWindows(File installerFile) throws Exception {
        String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();
        executeCmd("\"" + scriptTargetFileAbsolutePath + "\"", "--update", "--eula-accept", "--release-notes");

        try (BufferedReader input = new BufferedReader(new FileReader(WINDOWS_PATH_INSTALL_LOG))) {
            // Starting from empty means an empty log yields no match.
            String last = "";
            String line = "";
            while ((line = input.readLine()) != null) {
                last = line;
            }

            Pattern pattern = Pattern.compile(WINDOWS_EXIT_CODE_PATTERN);
            Matcher matcher = pattern.matcher(last);
            if (matcher.find()) {
                int exitCode = Integer.parseInt(matcher.group(1));

                if (exitCode != 0) {
                    throw new Exception(String.format(RUN_FAILED_MESSAGE, exitCode));
                }
            }
        }
    }

    /**
     * Merges stderr into stdout and drains all output before waitFor, so the child cannot block on
     * a full pipe. A nonzero exit throws with the combined output as the message, or
     * RUN_FAILED_MESSAGE when that output is blank; e.g. exit 2 with no output gives "(Exit code:
     * 2)".
     */
    private static void executeCmd(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        Process process = builder.start();

        String processOutput = output(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            String failureReason = processOutput;
            if (failureReason.trim().isEmpty()) {
                failureReason = String.format(RUN_FAILED_MESSAGE, exitCode);
            }

            throw new Exception(failureReason);
        }
    }

    private static String output(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();

        // Decodes with the platform default charset and appends the system line separator after
        // every line, including the last.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line + System.getProperty("line.separator"));
            }
        }

        return sb.toString();
    }

    /**
     * Reports the reason as a JSON RPC call with action AutoUpdateManagement and method
     * failToUpdate. Any error is printed and swallowed, so main always goes on to cleanup.
     */
    private static void callbackOnFailure(String failureReason) {
        try {
            String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);

            String url = "https://localhost:" + svcPort + "/c/router";
            String action = "AutoUpdateManagement";
            String method = "failToUpdate";
            String tid = "1";

            // sid is the hex MD5 of the concatenated text "AutoUpdateManagementfailToUpdate1".
            String hash = md5(action + method + tid);
            // The reason is placed inside a hand-built JSON string. Double quotes are dropped,
            // then backslashes are doubled before CR, LF and tab become escapes, so the new
            // backslashes are not doubled again. For example, a"b followed by a newline becomes
            // ab\n.
            String data = failureReason.replaceAll("\"", "").replace("\\", "\\\\")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
            String param = "{\"sid\":\"" + hash + "\", \"action\":\"" + action + "\", \"method\":\"" + method
                    + "\", \"data\":[\"" + data + "\"], \"type\": \"rpc\", \"tid\": 1}";

            SSLContext ctx = SSLContext.getInstance(TLS);
            ctx.init(null, trustAllCerts, new SecureRandom());
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);

            URLConnection connection = new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", UTF8);
            connection.setRequestProperty("Content-Type", "application/json;charset=" + UTF8);

            try(OutputStream output = connection.getOutputStream()) {
                output.write(param.getBytes(StandardCharsets.UTF_8));
            }

            // Asking for the response stream sends the request and waits for its status; the
            // stream itself is never read.
            connection.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps regular files whose path contains none of the excluded segments. productFolder/logs/
     * and productFolder/updates/ match only at the product root; the three userdata segments match
     * anywhere. Matching is a plain substring test with a trailing separator, so everything under
     * logs is dropped. Backup and restore share this filter, so both see the same file set.
     */
    private static Stream<Path> filterPaths(String productFolder, Stream<Path> paths) {
        return paths.filter(path -> !path.toString().contains(productFolder + File.separator + "logs" + File.separator))
                .filter(path -> !path.toString().contains(productFolder + File.separator + "updates" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "plugin-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "event-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "temp" + File.separator))
                .filter(file -> Files.isRegularFile(file));
    }

    /**
     * Returns the 32-character uppercase hex form of the 16-byte MD5 digest of the UTF-8 bytes.
     */
    private static String md5(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();

        return DatatypeConverter.printHexBinary(digest);
    }
}
