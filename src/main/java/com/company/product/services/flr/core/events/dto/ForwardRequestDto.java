/*
 * Holds a forward request as a mutable bean: message fields (to, cc, subject, body), a names list,
 * and the same item selection and packaging fields as DownloadRequestDto. Setters return this so
 * the request can be assembled in one chain. Each value is kept exactly as passed, with no parsing
 * or checks.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemDownloadRequest;

import java.util.List;
import java.util.Map;

/**
 * Overloaded content filter used for the forward operation.
 */
public class ForwardRequestDto {
    /**
     * Recipients are single strings, not lists, and any splitting of several addresses is left to
     * whoever reads them.
     */
    private String to;
    private String cc;
    private String subject;
    private String body;
    /**
     * This list is kept separate from paths, and nothing here ties names to paths by index or
     * requires the two to have equal sizes.
     */
    private List<String> names;
    private List<String> paths;
    /**
     * This is a boxed Boolean, so it has three states: true, false and unset (null), and consumers
     * must handle null before unboxing.
     */
    private Boolean pack;
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;

    public String getTo() {
        return to;
    }

    public ForwardRequestDto setTo(String to) {
        this.to = to;
        return this;
    }

    public String getCc() {
        return cc;
    }

    public ForwardRequestDto setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public ForwardRequestDto setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public ForwardRequestDto setBody(String body) {
        this.body = body;
        return this;
    }

    public List<String> getNames() {
        return names;
    }

    public ForwardRequestDto setNames(List<String> names) {
        this.names = names;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ForwardRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public Boolean getPack() {
        return pack;
    }

    public ForwardRequestDto setPack(Boolean pack) {
        this.pack = pack;
        return this;
    }

    public ItemDownloadRequest.ENCODING getEncoding() {
        return encoding;
    }

    public ForwardRequestDto setEncoding(ItemDownloadRequest.ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public ForwardRequestDto setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ForwardRequestDto setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }
}
