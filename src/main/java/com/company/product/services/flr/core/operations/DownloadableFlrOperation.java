/*
 * Download behaviour for FLR sessions: a download goes to the OLR session only when the context
 * supports OLR and OLR session info is given, and otherwise to the context's own FLR session.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.Objects;

/**
 * <p>FLR-specific download operation</p>
 *
 */
public interface DownloadableFlrOperation<T extends AbstractSessionContext<T, FlrSession>> extends DownloadableOperation<T, FlrSession> {

    @Override
    default boolean isOlrDownloading(T context, OlrSessionInfo olrSessionInfo) {
        return context.isOlrSupport() && Objects.nonNull(olrSessionInfo);
    }

    @Override
    default void doDownload(T context, OlrSessionInfo olrSessionInfo, DownloadRequest req) throws GenericException {
        // The cast has to match how the request was built; newDownloadRequest creates an
        // OlrDownloadRequest under this same isOlrDownloading test, so the two agree when given
        // the same context and session info.
        if (isOlrDownloading(context, olrSessionInfo)) {
            olrSessionInfo.getSession().download((OlrDownloadRequest) req);
        } else {
            context.getSession().download((FlrDownloadRequest) req);
        }
    }

}
