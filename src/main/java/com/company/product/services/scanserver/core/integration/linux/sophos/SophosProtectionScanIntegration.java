/*
 * Runs the Linux scan with /usr/local/bin appended to PATH and extracts infected paths from output
 * lines that quote a detected file. The inherited getScanPaths still picks the agent or
 * transporter root from the host's credentials.
 */
package com.company.product.services.scanserver.core.integration.linux.sophos;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class SophosProtectionScanIntegration extends DefaultLinuxAntivirusScanIntegration {

    /**
     * Group 2 is the quoted path after `Detected "`. For example, `Detected "/opt/d/a.exe"` yields
     * /opt/d/a.exe, while a path containing an unlisted character cannot reach the closing quote
     * and fails to match there.
     */
    private static final String PATTERN_GET_INFECTED_FILES_SOPHOS_PROTECTION = "(Detected\\s\")((\\/[a-zA-Z0-9_.\\-\\s]+)+\\\\?)(\")";

    /**
     * The trailing && runs the scan only if the export succeeds.
     */
    private static final String EXPAND_SCAN_COMMAND_LINE = "export PATH=$PATH:/usr/local/bin && ";

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
                                          List<String> disks) {
        StringBuilder command = new StringBuilder();

        StringBuilder paths = getScanPaths(hostInfo, disks);
        // Each disk becomes a root path followed by a space, so %path% becomes a space-separated
        // list that ends in a space.
        String scanCommandLineParameters = commandLineParameters.replace("%path%", paths.toString());
        // The prefix is added after substitution, so a %path% token in it would never be replaced.
        scanCommandLineParameters = EXPAND_SCAN_COMMAND_LINE + scanCommandLineParameters;
        command.append(scanCommandLineParameters);

        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(logs).forEach(log -> {
            Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_SOPHOS_PROTECTION).matcher(log);
            // Lines without the quoted Detected form are skipped, and only the first match in each
            // line is kept.
            if (matcher.find()) {
                infectedFiles.add(matcher.group(2).trim());
            }
        });

        return infectedFiles;
    }
}
