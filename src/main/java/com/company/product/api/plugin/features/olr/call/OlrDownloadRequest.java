/*
 * Extends the shared download request with an encoding choice and a list of application options.
 * The shared arguments pass straight to the parent constructor.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Downloads application items, with the options the application's restore supports.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrDownloadRequest extends DownloadRequest {
    private ENCODING encoding;
    /**
     * The wildcard lets a list of any DownloadOption subtype be passed. Elements read as
     * DownloadOption, but nothing can be added through this field.
     */
    private List<? extends DownloadOption> options;

    public OlrDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType, String comment,
                              ENCODING encoding, List<? extends DownloadOption> options) {
        super(stream, paths, listener, outputType, comment);
        this.encoding = encoding;
        this.options = options;
    }

    public enum ENCODING {
        DEFAULT,
        ALTERNATIVE
    }

    /**
     * An application specific download option.
     */
    public interface DownloadOption {
    }
}
