/*
 * Spring component that reuses the generic search operation for NAS file-level sessions. It only
 * supplies how a NAS session context and a path become the session info the base operation works
 * with.
 */
package com.company.product.services.nas.core.operation;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.SearchOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import org.springframework.stereotype.Component;

@Component
public class NasSearchOperation extends SearchOperation<NasSessionContext, NasFlrSession> implements NasSessionInfoHolder {

    public NasSearchOperation() {
    }

    @Override
    public OlrSessionInfo getOlrSessionInfo(NasSessionContext sessionContext, String path) {
        // Builds the info from the context's application type, the requested path and the
        // context's session, in that constructor order.
        return new OlrSessionInfo(sessionContext.getApplicationType(), path, sessionContext.getSession());
    }

}
