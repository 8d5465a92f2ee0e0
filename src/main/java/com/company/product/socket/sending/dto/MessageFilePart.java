/*
 * Holds the name of a file whose data follows in its own part; the setter returns this for
 * chaining.
 */
package com.company.product.socket.sending.dto;

/**
 * Sent as JSON before the data of a file.
 */
public class MessageFilePart extends MessagePart {
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public MessageFilePart setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
