package com.company.product.services.scanserver.core.integration.linux;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * This default implementation is used to define a full scan message for CLI-based
 * Anti-Virus solutions.
 * Creates the command: ${commandLineParameters}
 * where "%path%" in ${commandLineParameters} is replaced with the paths to scan.
 */
@Service
public class DefaultLinuxAntivirusScanIntegration implements AntivirusScanIntegration {

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
                                          List<String> disks) {
        StringBuilder command = new StringBuilder();

        StringBuilder paths = getScanPaths(hostInfo, disks);
        // executableFilePath is not used, so the command is only the parameters. Every "%path%" is
        // replaced. If there is none, no disk reaches the command.
        String scanCommandLineParameters = commandLineParameters.replace("%path%", paths.toString());
        command.append(scanCommandLineParameters);

        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        return null;
    }

    /**
     * Provides full path to map disks.
     * @param hostInfo SMB HostInfo
     * @param disks a list of disks to scan
     * @return StringBuilder with full path on remote filesystem
     */
    protected StringBuilder getScanPaths(HostInfo hostInfo, List<String> disks) {
        StringBuilder paths = new StringBuilder();
        for (String disk: disks) {
            // The agent root is used only when both username and password are non-null; otherwise
            // the transporter root is used. Each entry ends with a space, e.g. [a, b] gives
            // "<root>/a <root>/b ". An empty list gives "".
            paths.append(hostInfo.getUsername() != null && hostInfo.getPassword() != null ? "/opt/acmebackup/agent" : "/opt/acmebackup/transporter")
                    .append("/")
                    .append(disk)
                    .append(" ");
        }

        return paths;
    }
}
