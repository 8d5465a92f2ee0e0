/*
 * Contract shared by download operations over FLR, OLR and NAS sessions. Each implementation
 * decides through isOlrDownloading which session a download targets, and performs the download in
 * doDownload. The default newDownloadRequest builds the request class that doDownload's cast
 * expects. Callers build the request with newDownloadRequest and then pass it, with the same
 * context and session info, to doDownload.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Interface for download operation</p>
 *
 */
public interface DownloadableOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * Converts the string option map into typed download options for the given application type.
     */
    List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE appType, Map<String, String> options);

    default List<? extends OlrDownloadRequest.DownloadOption> convertOlSessionDownloadOptions(OlrSessionInfo olrSessionInfo, Map<String, String> options) {
        // Without OLR session info there is no application type to convert for, so an empty list
        // is returned and the options are ignored.
        return (Objects.isNull(olrSessionInfo)) ? Collections.emptyList() : convertOptions(olrSessionInfo.getType(), options);
    }

    boolean isOlrDownloading(T context, OlrSessionInfo olrSessionInfo);

    void doDownload(T context, OlrSessionInfo olrSessionInfo, DownloadRequest downloadRequest) throws GenericException;

    default DownloadRequest newDownloadRequest(T context, OutputStream outputStream, String[] downloadPaths, OlrSessionInfo olrSessionInfo, DownloadProgressListener progressListener, DownloadRequest.OUTPUT_TYPE outputType, String zipComment, OlrDownloadRequest.ENCODING encoding, Map<String, String> options) {
        // The order of checks matters: a NasSessionContext gets a NasDownloadRequest before
        // isOlrDownloading is asked at all. Only then is the OLR test tried, and every other case
        // falls back to an FlrDownloadRequest carrying the context's resolver. Encoding and
        // options are used only for the OLR request.
        if (context instanceof NasSessionContext) {
            return new NasDownloadRequest(outputStream, downloadPaths, progressListener, outputType, zipComment);
        } else if (isOlrDownloading(context, olrSessionInfo)) {
            return new OlrDownloadRequest(outputStream, downloadPaths, progressListener, outputType, zipComment, encoding, convertOlSessionDownloadOptions(olrSessionInfo, options));
        } else {
            return new FlrDownloadRequest(outputStream, downloadPaths, progressListener, outputType, zipComment, context.getResolver());
        }
    }
}
