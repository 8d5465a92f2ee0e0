/*
 * Download behaviour for OLR sessions. isOlrDownloading reports true for any input, so
 * newDownloadRequest builds an OlrDownloadRequest unless the context is a NasSessionContext.
 * doDownload then sends the request to the context's own OLR session.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

/**
 * <p>OLR-specific download operation</p>
 *
 */
public interface DownloadableOlrOperation<T extends AbstractSessionContext<T, OlrSession>> extends DownloadableOperation<T, OlrSession> {

    @Override
    default boolean isOlrDownloading(T context, OlrSessionInfo olrSessionInfo) {
        return true;
    }

    @Override
    default void doDownload(T context, OlrSessionInfo olrSessionInfo, DownloadRequest req) throws GenericException {
        // olrSessionInfo is not consulted here, because the context's own session is the OLR
        // session.
        context.getSession().download((OlrDownloadRequest) req);
    }

}
