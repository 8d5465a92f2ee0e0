package com.company.product.services.scanserver.core.integration;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.scanserver.core.ScanServerServiceException;

import java.util.List;
import java.util.Set;

/**
 * Defines interface for anti-virus scan integrations.
 */
public interface AntivirusScanIntegration {

    /**
     * Creates full antivirus scan command.
     * @param host the host the scan runs on
     * @param executableFilePath the path to the executable antivirus scanner file
     * @param commandLineParameters antivirus scan command-line parameters
     * @param paths the disks/volumes to be scanned
     * @return full antivirus scan command
     * @throws ScanServerServiceException if the command can't be created
     */
    StringBuilder buildScanCommand(HostInfo host, String executableFilePath, String commandLineParameters, List<String> paths)
            throws ScanServerServiceException;
    
    /**
     * Returns the infected files found by anti-virus software.
     * @param logs log from Anti-Virus software
     * @return the infected files found by anti-virus software
     */
    Set<String> getInfectedFiles(String[] logs);
}
