/*
 * Mutable parameters for sending recovered items onward. It carries message fields (to, cc,
 * subject, body), the session uuid, the paths and origin paths, names, per-path objects, the pack
 * flag, the encoding, the client time zone, a resulting file name and string options. It extends
 * the async request base, so it can carry that base's async settings too. Each setter returns this
 * for chaining. Nothing is validated or defaulted, so any unset reference stays null and pack
 * stays false.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class ItemForwardRequest extends AsyncSupportedRequest {
    private String sessionUuid;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> paths;
    private boolean pack;
    private DateTimeZone clientTimeZone;
    /**
     * A separate list from paths; nothing here keeps the two lists the same size or in matching
     * order.
     */
    private List<String> names;
    private String resultingFilename;
    /**
     * Uses ItemDownloadRequest.ENCODING, so forward and download requests share one set of
     * encoding values.
     */
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private List<String> originPaths;
    /**
     * Kept alongside paths and originPaths; the three lists are set independently and never
     * cross-checked here.
     */
    private List<FileRecoverPathObjects> pathObjects;

    public DateTimeZone getClientTimeZone() {
        return clientTimeZone;
    }

    public ItemForwardRequest setClientTimeZone(DateTimeZone clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public ItemForwardRequest setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public boolean isPack() {
        return pack;
    }

    public ItemForwardRequest setPack(boolean pack) {
        this.pack = pack;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ItemForwardRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getTo() {
        return to;
    }

    public ItemForwardRequest setTo(String to) {
        this.to = to;
        return this;
    }

    public String getCc() {
        return cc;
    }

    public ItemForwardRequest setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public ItemForwardRequest setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public ItemForwardRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public List<String> getNames() {
        return names;
    }

    public ItemForwardRequest setNames(List<String> names) {
        this.names = names;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ItemForwardRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public ItemForwardRequest setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }

    public ItemDownloadRequest.ENCODING getEncoding() {
        return encoding;
    }

    public ItemForwardRequest setEncoding(ItemDownloadRequest.ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public List<String> getOriginPaths() {
        return originPaths;
    }

    public ItemForwardRequest setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ItemForwardRequest setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }
}
