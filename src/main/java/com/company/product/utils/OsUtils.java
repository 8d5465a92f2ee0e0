/*
 * Identifies the operating system and machine kind, and runs external commands. The OS name and
 * version start as the JVM's os.name and os.version in shared volatile fields. updateOsInfo may
 * later overwrite them from /etc/os-release. detectLocalHostType probes vendor files in a fixed
 * order. readOsRelease and readFile return empty results for missing files, so each probe simply
 * falls through.
 */
package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public class OsUtils {

    /**
     * The kind of machine the server runs on.
     */
    public enum LOCAL_HOST_TYPE {
        WINDOWS, UBUNTU, GENERIC_LINUX, WD_NAS, QNAP_NAS, SYNOLOGY_NAS, ASUSTOR_NAS, NETGEAR_NAS, FREENAS, TRUENAS, NEC_HYDRASTOR;

        /**
         * NEC_HYDRASTOR and the non-NAS kinds fall to the default branch and give false.
         */
        public static boolean isNas(LOCAL_HOST_TYPE type) {
            switch (type) {
                case WD_NAS:
                case QNAP_NAS:
                case SYNOLOGY_NAS:
                case ASUSTOR_NAS:
                case NETGEAR_NAS:
                case FREENAS:
                case TRUENAS:
                    return true;
                default:
                    return false;
            }
        }
    }

    private static final String OS_RELEASE_FILE = "/etc/os-release";

    private static volatile String osName = System.getProperty("os.name");
    private static volatile String osVersion = System.getProperty("os.version");

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    public static boolean isUnix() {
        return SystemUtils.IS_OS_UNIX;
    }

    public static String getOsName() {
        return osName;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    /**
     * On Linux the distribution's name and version (from /etc/os-release) replace the JVM's
     * "Linux" and kernel version.
     */
    public static void updateOsInfo() {
        Properties osRelease = readOsRelease();
        if (osRelease.containsKey("NAME")) {
            osName = osRelease.getProperty("NAME");
            // When there is a NAME but no VERSION_ID, the version stays at the JVM's os.version
            // value.
            osVersion = osRelease.getProperty("VERSION_ID", System.getProperty("os.version"));
        }
    }

    /**
     * Tells the NAS systems by the files their vendors place, then Ubuntu by /etc/os-release.
     */
    public static LOCAL_HOST_TYPE detectLocalHostType() {
        if (isWindows()) {
            return LOCAL_HOST_TYPE.WINDOWS;
        }
        // The first matching probe wins. The Ubuntu check comes last, so a NAS whose base system
        // also has an os-release file is still reported as that NAS.
        if (new File("/proc/readynas/model").exists()) {
            return LOCAL_HOST_TYPE.NETGEAR_NAS;
        }
        if (new File("/etc/synoinfo.conf").exists()) {
            return LOCAL_HOST_TYPE.SYNOLOGY_NAS;
        }
        if (new File("/etc/nas.conf").exists()) {
            return LOCAL_HOST_TYPE.ASUSTOR_NAS;
        }
        if (new File("/sbin/getsysinfo").exists()) {
            return LOCAL_HOST_TYPE.QNAP_NAS;
        }
        // The file existing is not enough; it must also contain a modelName= entry.
        if (new File("/etc/system.conf").exists() && readFile("/etc/system.conf").contains("modelName=")) {
            return LOCAL_HOST_TYPE.WD_NAS;
        }
        // A missing /etc/version reads as "", so neither check matches it. TrueNAS is tested
        // before FreeNAS.
        String version = readFile("/etc/version");
        if (version.contains("TrueNAS")) {
            return LOCAL_HOST_TYPE.TRUENAS;
        }
        if (version.contains("FreeNAS")) {
            return LOCAL_HOST_TYPE.FREENAS;
        }
        if ("ubuntu".equalsIgnoreCase(readOsRelease().getProperty("ID"))) {
            return LOCAL_HOST_TYPE.UBUNTU;
        }
        return LOCAL_HOST_TYPE.GENERIC_LINUX;
    }

    /**
     * Runs the command and returns what it printed to standard output. With useShell the command
     * line is given to "/bin/sh -c" (or "cmd.exe /c"), so it may hold quotes and pipes; else it is
     * split at spaces.
     */
    public static String execReadToString(String command, boolean useShell) throws IOException {
        // Without a shell the line is split on single spaces, so an argument cannot contain a
        // space, and two spaces in a row produce an empty argument.
        String[] commandLine = !useShell ? command.split(" ")
                : isWindows() ? new String[]{"cmd.exe", "/c", command} : new String[]{"/bin/sh", "-c", command};
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(false).start();
        try {
            // Reads standard output until the process closes it. Standard error is neither read
            // nor merged into it.
            return IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        } finally {
            // The process is destroyed once its output has been read, whether or not the read
            // succeeded.
            process.destroy();
        }
    }

    /**
     * Runs the command, with its output inherited, and waits for it; returns its exit code.
     */
    public static int executeCmd(String[] command) throws IOException, InterruptedException {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private static Properties readOsRelease() {
        Properties properties = new Properties();
        for (String line : readFile(OS_RELEASE_FILE).split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                // Splits at the first '=', so values may themselves contain '='. One pair of
                // surrounding double quotes is stripped, so KEY="a b" gives a b. Lines with no '='
                // or starting with '=' are skipped.
                properties.setProperty(line.substring(0, separator).trim(), line.substring(separator + 1).trim().replaceAll("^\"|\"$", ""));
            }
        }
        return properties;
    }

    /**
     * The file's text, "" when it can't be read.
     */
    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
