package com.company.product.services.scanserver.core.integration.windows;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * This default implementation is used to define a full scan message for CLI-based
 * Anti-Virus solutions.
 * Creates the command: ${executableFilePath} ${commandLineParameters}
 * where ${commandLineParameters} variable is used to replace additional parameters,
 * such as the paths to scan.
 */
@Service
public class DefaultWindowsAntivirusScanIntegration implements AntivirusScanIntegration {

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
                                          List<String> disks) throws ScanServerServiceException {
        StringBuilder defaultScanPaths = getScanPaths(disks);
        
        StringBuilder command = new StringBuilder();
        // "%path%" becomes the drive roots, e.g. ["C", "D"] gives " C:\  D:\ ". If "%path%" is
        // absent, no drive is scanned.
        commandLineParameters = commandLineParameters.replace("%path%", defaultScanPaths);
        // The quotes keep an executable path containing spaces as one token. The leading space
        // separates it from anything before.
        command.append(" \"" + executableFilePath + "\" ");
        command.append(commandLineParameters);
        
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        return null;
    }

    /**
     * Provides the root path of each given drive letter, e.g. C:\
     */
    protected StringBuilder getScanPaths(List<String> disks) {
        StringBuilder scanPaths = new StringBuilder();
        for (String driveLetter : disks) {
            // Entries are expected to be bare letters. A value that already has ":" would produce
            // "C::\".
            scanPaths.append(" ").append(driveLetter).append(":\\").append(" ");
        }

        return scanPaths;
    }
}
