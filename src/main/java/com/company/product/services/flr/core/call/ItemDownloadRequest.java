/*
 * Mutable parameters for a download of recovered items into a caller-supplied OutputStream. It
 * holds the session uuid, the paths and origin paths, the pack flag, the encoding choice, the
 * client time zone, string options, a hostname and per-path objects. Each setter returns this, so
 * a request is built by chaining calls. Nothing here validates or defaults a value: unset
 * references stay null, and pack stays false.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class ItemDownloadRequest {
    private String uuid;
    private List<String> paths;
    /**
     * The stream is only held here; this class neither opens nor closes it, so its lifetime stays
     * with whoever supplies it.
     */
    private OutputStream stream;
    private boolean pack;
    private DateTimeZone clientTimeZone;
    private ENCODING encoding;
    private Map<String, String> options;
    private List<String> originPaths;
    private String hostname;
    private List<FileRecoverPathObjects> pathObjects;

    /**
     * ItemForwardRequest reuses this enum for its own encoding field, so a value added here
     * becomes valid there as well.
     */
    public enum ENCODING {
        DEFAULT,
        ALTERNATIVE
    }

    public DateTimeZone getClientTimeZone() {
        return clientTimeZone;
    }

    public ItemDownloadRequest setClientTimeZone(DateTimeZone clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
        return this;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public ItemDownloadRequest setOptions(Map<String, String> options) {
        this.options = options;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ItemDownloadRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ItemDownloadRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public ItemDownloadRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public boolean isPack() {
        return pack;
    }

    public ItemDownloadRequest setPack(boolean pack) {
        this.pack = pack;
        return this;
    }

    public ENCODING getEncoding() {
        return encoding;
    }

    public ItemDownloadRequest setEncoding(ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public List<String> getOriginPaths() {
        return originPaths;
    }

    public ItemDownloadRequest setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public ItemDownloadRequest setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ItemDownloadRequest setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    /**
     * Prints only uuid, pack, encoding, options and pathObjects; paths, originPaths, stream,
     * hostname and time zone are left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ItemDownloadRequest{");
        sb.append("uuid='").append(uuid).append('\'');
        sb.append(", pack=").append(pack);
        sb.append(", encoding=").append(encoding);
        sb.append(", options=").append(options);
        sb.append(", pathObjects=").append(pathObjects);
        sb.append('}');
        return sb.toString();
    }
}
