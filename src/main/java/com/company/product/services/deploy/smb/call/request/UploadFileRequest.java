package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.InputStream;

/**
 * Writes the stream to the file at path, replacing it. The stream is read to its end, not closed.
 */
public class UploadFileRequest extends AbstractSmbRequest {
    private final String path;
    private final InputStream stream;
    private final StopListener stopListener;

    /**
     * stopListener may be null; the service checks for that, and the upload then runs until the
     * stream is exhausted.
     */
    public UploadFileRequest(HostInfo hostInfo, String path, InputStream stream, @N StopListener stopListener) {
        super(hostInfo);
        this.path = path;
        this.stream = stream;
        this.stopListener = stopListener;
    }

    public String getPath() {
        return path;
    }

    public InputStream getStream() {
        return stream;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
