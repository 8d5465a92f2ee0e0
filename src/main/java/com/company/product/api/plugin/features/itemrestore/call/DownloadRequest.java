/*
 * Holds the inputs every download call shares. Concrete subclasses fill them through the protected
 * constructor. The stream and listener are left out of toString, so a logged request shows only
 * paths, output type and comment.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writes the items at the paths to the stream, packed in the output type.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class DownloadRequest extends Request {
    @ToString.Exclude
    private OutputStream stream;
    /**
     * The array is stored as passed and not copied, so the caller's later changes to it show in
     * the request.
     */
    private String[] paths;
    @ToString.Exclude
    private DownloadProgressListener listener;
    private OUTPUT_TYPE outputType;
    private String comment;

    protected DownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType, String comment) {
        this.stream = stream;
        this.paths = paths;
        this.listener = listener;
        this.outputType = outputType;
        this.comment = comment;
    }

    public enum OUTPUT_TYPE {
        ZIP,
        PDF,
        HTML,
        CSV
    }
}
