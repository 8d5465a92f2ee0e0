/*
 * Builds a Windows scan command from a quoted executable path and parameters whose %path% is
 * filled with drive roots. It extracts infected paths from output lines that carry a name="..."
 * value. The command building matches the Windows parent step for step, so only the parsing
 * behaves differently.
 */
package com.company.product.services.scanserver.core.integration.windows.eset;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class EsetScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /**
     * Group 2 is an upper-case drive letter, an optional colon and backslash segments. For
     * example, name="C:\Data\a.exe" yields C:\Data\a.exe. Lower-case drive letters do not match.
     */
    private static final String PATTERN_GET_INFECTED_FILES_ESET = "(name=\")([A-Z]:?(\\\\[a-zA-Z0-9_.\\-\\s]+)+\\\\?)(\")";
    
    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters,
                                          List<String> disks) throws ScanServerServiceException {
        StringBuilder scanPaths = getScanPaths(disks);
        
        StringBuilder command = new StringBuilder();
        // With disks C and D, %path% becomes " C:\  D:\ ", because each root is padded with a
        // space on both sides.
        commandLineParameters = commandLineParameters.replace("%path%", scanPaths);
        // The command begins with a space, then the executable in double quotes and another space.
        command.append(" \"" + executableFilePath + "\" ");
        command.append(commandLineParameters);
        
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(logs).forEach(log -> {
            Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_ESET).matcher(log);
            if (matcher.find()) {
                // Only the first match in each line is kept, and duplicates across lines collapse
                // in the set.
                infectedFiles.add(matcher.group(2).trim());
            }
        });

        return infectedFiles;
    }
}
