/*
 * The concrete download request for NAS sessions. It adds no fields and makes the protected parent
 * constructor public, so all arguments pass straight through to it.
 */
package com.company.product.api.plugin.features.nas.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;

public class NasDownloadRequest extends DownloadRequest {

    public NasDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType, String comment) {
        super(stream, paths, listener, outputType, comment);
    }
}
