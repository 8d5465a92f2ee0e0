/*
 * Mutable holder that attaches file maps, keyed by integer, and a list of upload stream
 * descriptors to a RemoteCall. Both setters return this so the fields can be set in one chain, and
 * either may stay null.
 */
package com.company.product.services.msp.shared.socket.dto;

import java.util.List;
import java.util.Map;

public class SocketCallMetadata {

    private Map<Integer, Object> fileMaps;
    private List<SocketUploadStreamInfo> streams;

    public Map<Integer, Object> getFileMaps() {
        return this.fileMaps;
    }

    public List<SocketUploadStreamInfo> getStreams() {
        return this.streams;
    }

    public SocketCallMetadata setFileMaps(Map<Integer, Object> fileMaps) {
        this.fileMaps = fileMaps;
        return this;
    }

    public SocketCallMetadata setStreams(List<SocketUploadStreamInfo> streams) {
        this.streams = streams;
        return this;
    }
}
