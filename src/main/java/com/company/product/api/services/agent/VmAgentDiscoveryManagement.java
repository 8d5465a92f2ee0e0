/*
 * Declares the agent discovery calls, keyed by vids and job identifiers: scanning VMs, asking
 * about scan and running state, registering, connecting and looking up agents as
 * TransporterHostDto, and fetching the installer. Every call throws only the checked
 * VmAgentDiscoveryException, so a client has one failure type to handle.
 */
package com.company.product.api.services.agent;

import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Remote API of VmAgentDiscoveryFacade; the facade implements it.
 */
public interface VmAgentDiscoveryManagement {

    /**
     * The boolean chooses the Windows installer or the other one. The result comes back as a File,
     * not as a stream.
     */
    File downloadVmAgentInstaller(boolean isWindowsOs) throws VmAgentDiscoveryException;

    int countRunningOrFinishedState(List<String> vids) throws VmAgentDiscoveryException;

    Map<String, ScanAgentResponseDto> getAlerts(List<String> vids) throws VmAgentDiscoveryException;

    boolean checkAndReleaseAllVmState(List<String> vids, String jobUuid) throws VmAgentDiscoveryException;

    boolean isScanned(String jobId) throws VmAgentDiscoveryException;

    Long update(TransporterHostDto dto) throws VmAgentDiscoveryException;

    String scan(List<String> vids, String jobId) throws VmAgentDiscoveryException;

    PingTransporterResponseDto saveAgent(TransporterHostDto request) throws VmAgentDiscoveryException;

    /**
     * checkState lets the caller turn the state check on or off for this connection. The reply has
     * the same PingTransporterResponseDto type that saveAgent returns.
     */
    PingTransporterResponseDto connect(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException;

    TransporterHostDto getVmAgentByVmId(String id) throws VmAgentDiscoveryException;

    Long rejectCertificateVmAgent(TransporterHostDto dto) throws VmAgentDiscoveryException;

    TransporterHostDto getByHost(String host) throws VmAgentDiscoveryException;
}
