/*
 * Extracts infected file paths from Sophos Endpoint scan output. It takes at most one path per log
 * line and keeps them in first-seen order without duplicates.
 */
package com.company.product.services.scanserver.core.integration.windows.sophos;

import com.company.product.services.scanserver.core.integration.windows.DefaultWindowsAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class SophosEndpointScanIntegration extends DefaultWindowsAntivirusScanIntegration {

    /** Sophos Endpoint Scan regex */
    private static final String PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT = "([A-Z]:?(\\\\[a-zA-Z0-9_.\\-\\s]+)+\\\\?)\\s+(\\(Detected as ')";

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(logs)
                .forEach(log -> {
                    // Group 1 is the drive path that comes right before (Detected as ', trimmed of
                    // any spaces the character class picked up. For example, a line starting
                    // C:\dir\evil.exe (Detected as ' yields C:\dir\evil.exe.
                    Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_SOPHOS_ENPOINT).matcher(log);
                    if (matcher.find())
                        infectedFiles.add(matcher.group(1).trim());
                });
        return infectedFiles;
    }
}
