/*
 * Supplies a default OlrSessionInfo to the Office 365 operations that implement this interface.
 * Each call builds a new ACTIVE info from the context's application type and OLR session.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.OlrSessionInfoHolder;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

public interface Office365OlrSessionInfoHolder
        extends
            OlrSessionInfoHolder<Office365SessionContext, OlrSession> {

    @Override
    default OlrSessionInfo getOlrSessionInfo(final Office365SessionContext sessionContext, final String path) {
        // The path parameter is not used, so every result gets the same fixed path literal
        // whatever path is requested.
        return new OlrSessionInfo(sessionContext.getApplicationType(),
                "", sessionContext.getSession())
                .setState(OlrSessionInfo.STATE.ACTIVE);
    }
}
