/*
 * Carries the per-call data about a caller: the raw request and response, the caller address, the
 * uploaded files with the names they had on the client, and an optional name for a returned file.
 * Request, response and address are fixed at construction, and the rest is set later through
 * setters.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a remoting call knows about its caller. The request and response are the HTTP ones of a
 * web call, or the socket call with no response for a call sent by the MSP.
 */
public class CallMetadata {
    private final Object request;
    private final Object response;
    private final String callerAddress;
    /**
     * Null until setOriginalFiles is called.
     */
    private List<UploadFileInfo> originalFiles;
    /**
     * Keyed by File, which compares by path, so two File objects for the same path share one entry
     * and a second put for that path replaces the name.
     */
    private final Map<File, String> originalFileNames = new HashMap<>();
    private String responseCustomFileName;

    public CallMetadata(Object request, Object response, String callerAddress) {
        this.request = request;
        this.response = response;
        this.callerAddress = callerAddress;
    }

    /**
     * Identifies the caller for request throttling: calls from one address share it.
     */
    public String getCallIdentifier() {
        // Returns the same field as getCallerAddress, so the throttling identity and the reported
        // address always agree.
        return callerAddress;
    }

    public String getCallerAddress() {
        return callerAddress;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }

    public List<UploadFileInfo> getOriginalFiles() {
        return originalFiles;
    }

    public void setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles;
    }

    /**
     * Records the name an uploaded file had on the caller's side, for the temporary file holding it.
     */
    public void addOriginalFileName(File file, String originalName) {
        originalFileNames.put(file, originalName);
    }

    /**
     * Null for a file that was not uploaded with this call.
     */
    public String getFileOriginalName(File file) {
        return originalFileNames.get(file);
    }

    /**
     * Name under which a returned file is sent, instead of its own name; null keeps its name.
     */
    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public void setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;
    }
}
