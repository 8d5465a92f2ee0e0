/*
 * Operations run through a transporter. Each call names the transporter either by its host info or
 * inside its request object. Every failure surfaces as GenericException, the same parent type that
 * TapeException extends.
 */
package com.company.product.api.plugin.features.transporter;

import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;

import java.util.List;

/**
 * Talks to transporters: probes them, runs commands and uploads files on their hosts, and collects
 * their logs and host information.
 */
public interface TransporterService {

    /**
     * Probes the transporter itself, as opposed to the hosts behind it that probeHosts checks.
     */
    ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException;

    /**
     * Probes a list of hosts through one transporter, with all results returned in a single
     * response.
     */
    ProbeHostsResponse probeHosts(TransporterHostInfo transporter, List<HostInfo> hosts) throws GenericException;

    void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException;

    /**
     * Shares its request type with collectTransporterLogs.
     */
    void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException;

    /**
     * Returns the text the host inventory script printed on the host of the transporter's
     * credentials.
     */
    String collectHostInfo(TransporterHostInfo transporter) throws GenericException;

    CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest request) throws GenericException;

    ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException;

    /**
     * Returns the same response type as executeCommand, though its request comes from the indexing
     * feature.
     */
    ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request) throws GenericException;

    /**
     * Takes all upload details in one request and returns nothing, so a failure is seen only as an
     * exception.
     */
    void uploadFile(UploadFileRequest request) throws GenericException;

    /**
     * Sends again a request that a job left pending on the transporter, so that its effects are
     * undone.
     */
    void runPendingTransporterRequest(TransporterHostInfo transporter, String request) throws GenericException;
}
