/*
 * Adapts an upload received over the socket to the UploadFileInfo interface. The action UUID
 * serves as the upload field name, the filename as the original name, and the content comes from
 * either a supplied stream or a byte array. Fluent setters fill the fields, while transferTo to a
 * file is not offered and always throws FeatureNotSupportedException.
 */
package com.company.product.services.msp.shared.socket.dto;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class SocketUploadStreamInfo implements UploadFileInfo {
    private String actionUuid;
    private byte[] bytes;
    private String filename;
    private InputStream inputStream;

    @Override
    public String getOriginalFilename() {
        return this.filename;
    }

    @Override
    public InputStream getStream() {
        // The bytes are wrapped lazily on the first call and the stream is cached, so later calls
        // return the same, partly consumed stream; a stream set through setInputStream takes
        // precedence over the bytes.
        if (this.inputStream == null) {
            this.inputStream = new ByteArrayInputStream(this.bytes);
        }
        return this.inputStream;
    }

    public void transferTo(File target) throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getFileUploadFieldName() {
        return this.actionUuid;
    }

    public String getActionUuid() {
        return this.actionUuid;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public String getFilename() {
        return this.filename;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public SocketUploadStreamInfo setActionUuid(String actionUuid) {
        this.actionUuid = actionUuid;
        return this;
    }

    public SocketUploadStreamInfo setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    public SocketUploadStreamInfo setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public SocketUploadStreamInfo setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

}
