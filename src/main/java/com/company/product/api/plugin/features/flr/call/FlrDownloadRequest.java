/*
 * A download request for a file level session. The DownloadRequest base carries the output stream,
 * paths, listener, output type and comment, and this class adds a name resolver.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrDownloadRequest extends DownloadRequest {
    /**
     * Can be replaced after construction through the chained setter; the constructor stores
     * whatever resolver is passed, null included.
     */
    private FilesystemObjectNameResolver resolver;

    public FlrDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType, String comment,
                              FilesystemObjectNameResolver resolver) {
        super(stream, paths, listener, outputType, comment);
        this.resolver = resolver;
    }
}
