/*
 * Download behaviour for NAS sessions: each download goes to the context's NAS session, whatever
 * OLR session info is passed.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

/**
 * <p>NAS-specific download operation</p>
 *
 */
public interface DownloadableNasOperation<T extends AbstractSessionContext<T, NasFlrSession>> extends DownloadableOperation<T, NasFlrSession> {

    @Override
    default boolean isOlrDownloading(T context, OlrSessionInfo olrSessionInfo) {
        // Returns true for any arguments; newDownloadRequest tests for a NasSessionContext before
        // it calls this method.
        return true;
    }

    @Override
    default void doDownload(T context, OlrSessionInfo olrSessionInfo, DownloadRequest req) throws GenericException {
        // The cast relies on the request having been built as a NasDownloadRequest, which
        // newDownloadRequest does when the context is a NasSessionContext.
        context.getSession().download((NasDownloadRequest) req);
    }

}
