/*
 * Windows Defender integration that builds one cmd line and reads infected paths back from the
 * scan output. The cmd line changes to the scanner's folder and starts one background scan per
 * disk. getInfectedFiles then pulls infected file paths out of the scanner's output lines.
 */
package com.company.product.services.scanserver.core.integration.windows.windowsdefender;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class WindowsDefenderScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /** Windows Defender Scan regex */
    private static final String PATTERN_GET_INFECTED_FILES_WINDOWS_DEFENDER = "(file\\s+:\\s)([A-Z]:?(.)+\\\\?)";

    private static final Integer CUSTOM_SCAN_TYPE = 3;

    @Override
    public StringBuilder buildScanCommand(HostInfo hostInfo, String executableFilePath, String commandLineParameters, List<String> disks) {
        StringBuilder command = new StringBuilder();

        // The path must contain a backslash, because it is split at the last one into folder and
        // file name. For example, C:\Tools\scan.exe becomes C:\Tools and scan.exe.
        int lastSlashIndex = executableFilePath.lastIndexOf("\\");
        String exePath = executableFilePath.substring(0, lastSlashIndex);
        String exeFile = executableFilePath.substring(lastSlashIndex + 1);
        command.append(" cd ");
        command.append("\"" + exePath + "\" ");
        command.append(" && ");
        for (int i = 0; i < disks.size(); i++) {
            StringBuilder disk = new StringBuilder();
            disk.append(" ");
            disk.append(disks.get(i));
            disk.append(":\\ ");
            // %type% becomes 3 and %path% becomes the drive root with a space on each side. For
            // disks [C, D] the result is cd "<folder>" && start /B <exe> <params for C:\> & start
            // /B <exe> <params for D:\>, with no & after the last disk.
            String commandLineParameter = commandLineParameters.replace("%type%", String.valueOf(CUSTOM_SCAN_TYPE)).replace("%path%", disk.toString());
            command.append(" start /B ");
            command.append(exeFile).append(" ").append(commandLineParameter).append(" ");
            if (i < disks.size() - 1) {
                command.append(" & ");
            }
        }
        return command;
    }

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(logs)
                .forEach(log -> {
                    // Lines containing -> are skipped. In the others, group 2 is the text after
                    // the first "file : ", starting at an uppercase letter and running to the end
                    // of the line, trimmed. The LinkedHashSet keeps first-seen order and drops
                    // duplicates.
                    if (!log.contains("->")) {
                        Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_WINDOWS_DEFENDER).matcher(log);
                        if (matcher.find())
                            infectedFiles.add(matcher.group(2).trim());
                    }
                });
        return infectedFiles;
    }
}
