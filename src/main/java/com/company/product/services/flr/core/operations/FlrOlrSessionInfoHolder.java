/*
 * Gives file-level session operations a default OLR session lookup that reads the context's
 * per-path session map and returns whatever the context holds for the path, null included.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

public interface FlrOlrSessionInfoHolder extends OlrSessionInfoHolder<FlrSessionContext, FlrSession> {

    @Override
    default OlrSessionInfo getOlrSessionInfo(FlrSessionContext sessionContext, String path) {
        return sessionContext.getOlrSessionInfo(path);
    }
}
