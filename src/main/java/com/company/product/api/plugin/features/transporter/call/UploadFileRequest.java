/*
 * Describes one upload to a transporter's host: the target path, the stream the data is read from,
 * and the callback checked to stop early. The stream and callback are left out of toString.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writes the stream to a path on the transporter's host.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class UploadFileRequest {
    private TransporterHostInfo transporter;
    private String targetPath;
    @ToString.Exclude
    private InputStream inputStream;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private TARGET target;

    /**
     * Sets every field of the request.
     */
    public UploadFileRequest(TransporterHostInfo transporter, String targetPath, InputStream inputStream, StopCheckCallback stopCheckCallback,
                             TARGET target) {
        this.transporter = transporter;
        this.targetPath = targetPath;
        this.inputStream = inputStream;
        this.stopCheckCallback = stopCheckCallback;
        this.target = target;
    }

    /**
     * TRANSPORTER is the only target a request can name.
     */
    public enum TARGET {
        TRANSPORTER
    }
}
