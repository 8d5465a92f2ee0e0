/*
 * Holds the parameters of a download request as a mutable bean: item paths, a pack flag, an
 * encoding, free-form string options and structured path objects. Every setter stores its argument
 * as given and returns this, so a request can be built in one chained expression, and any field
 * that is never set stays null.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemDownloadRequest;

import java.util.List;
import java.util.Map;

/**
 * Content filter used for the download/forward operation.
 */
public class DownloadRequestDto {
    /**
     * The list is stored and returned by reference, so changes the caller makes to it after
     * setPaths are visible here.
     */
    private List<String> paths;
    private Boolean pack;
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;

    public List<String> getPaths() {
        return paths;
    }

    public DownloadRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public Boolean getPack() {
        return pack;
    }

    public DownloadRequestDto setPack(Boolean pack) {
        this.pack = pack;
        return this;
    }

    public ItemDownloadRequest.ENCODING getEncoding() {
        return encoding;
    }

    public DownloadRequestDto setEncoding(ItemDownloadRequest.ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public DownloadRequestDto setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public DownloadRequestDto setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }
}
