/*
 * Builds a Windows command that changes into the scanner's install directory and runs the
 * executable by its file name. It reads infected paths from output lines that do not end in "ok".
 * A %version% token in the directory is replaced with *, so the directory does not need an exact
 * version.
 */
package com.company.product.services.scanserver.core.integration.windows.kaspersky;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Anti-virus scanner integration for Kaspersky.
 */
@Service
public class KasperskyScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /**
     * Group 1 is a drive path followed later on the same line by "detected", and .+ requires at
     * least one character between them.
     */
    private static final String PATTERN_GET_INFECTED_FILES_KASPERSKY = "([A-Z]:?(\\\\[a-zA-Z0-9_.\\-\\s]+)+\\\\?).+(detected)";

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
                                          List<String> disks) {
        StringBuilder command = new StringBuilder();

        StringBuilder paths = getScanPaths(disks);

        // The path splits at its last backslash, so "C:\AV %version%\scan.com" gives directory
        // "C:\AV %version%" and file "scan.com". A path with no backslash gives -1, and
        // substring(0, -1) throws.
        int lastSlashIndex = executableFilePath.lastIndexOf("\\");
        String exePath = executableFilePath.substring(0, lastSlashIndex);
        String exeFile = executableFilePath.substring(lastSlashIndex + 1);

        // the version part of the install directory is matched by a wildcard
        exePath = exePath.replace("%version%", "*");
        // Drive roots come from the inherited getScanPaths, so each one is padded with spaces.
        commandLineParameters = commandLineParameters.replace("%path%", paths);
        command.append(" cd ");
        command.append("\"" + exePath + "\" ").append(" && ");
        command.append(exeFile);
        command.append(" " + commandLineParameters + " ");

        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        Set<String> infectedFiles = new LinkedHashSet<>();

        Arrays.stream(logs).forEach(log -> {
            // Lines ending in "ok" are skipped. For example, "C:\Data\a.exe: Trojan detected"
            // yields C:\Data\a.exe, because the colon ends the path.
            if (!log.endsWith("ok")) {
                Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_KASPERSKY).matcher(log);
                if (matcher.find()) {
                    infectedFiles.add(matcher.group(1).trim());
                }
            }
        });

        return infectedFiles;
    }
}
