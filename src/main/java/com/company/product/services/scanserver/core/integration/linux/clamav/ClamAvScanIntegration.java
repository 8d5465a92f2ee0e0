/*
 * Keeps the inherited Linux command building unchanged and only overrides parsing of scanner
 * output lines into infected file paths.
 */
package com.company.product.services.scanserver.core.integration.linux.clamav;

import com.company.product.services.scanserver.core.integration.linux.DefaultLinuxAntivirusScanIntegration;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class ClamAvScanIntegration extends DefaultLinuxAntivirusScanIntegration {

    /**
     * Matches slash-led segments of letters, digits, underscore, dot, hyphen or whitespace, with
     * an optional trailing backslash, so paths with spaces still match.
     */
    private static final String PATTERN_GET_INFECTED_FILES_CLAM_AV = "((\\/[a-zA-Z0-9_.\\-\\s]+)+\\\\?)";

    @Override
    public Set<String> getInfectedFiles(String[] logs) {
        // Insertion order is kept and repeated paths collapse to one entry.
        Set<String> infectedFiles = new LinkedHashSet<>();
        Arrays.stream(logs).forEach(log -> {
            // Only lines ending in " FOUND" count. For example, "/opt/x/a b.txt: Virus FOUND"
            // yields "/opt/x/a b.txt", because the colon ends the path.
            if (log.endsWith(" FOUND")) {
                Matcher matcher = Pattern.compile(PATTERN_GET_INFECTED_FILES_CLAM_AV).matcher(log);
                if (matcher.find()) {
                    infectedFiles.add(matcher.group(1).trim());
                }
            }
        });

        return infectedFiles;
    }
}
