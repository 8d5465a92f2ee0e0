/*
 * Opens Office 365 restore sessions with the generic open logic. It supplies a new
 * Office365SessionContext for each open, the SessionOpenService bean matching the Office 365
 * generics, and the shared close operation the parent can call.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365SessionOpenOperation
        extends
            AbstractSessionOpenOperation<Office365SessionContext, OlrSession> {

    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }

    @Autowired
    @Override
    protected void setSessionOpenService(
            final SessionOpenService<Office365SessionContext, OlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    @Override
    protected Office365SessionContext newSessionOpenContext() {
        // Returns a new context on every call, so no context object is shared between opened
        // sessions.
        return new Office365SessionContext();
    }
}
