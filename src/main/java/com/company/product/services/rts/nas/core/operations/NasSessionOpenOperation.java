/*
 * Opens NAS restore sessions through the inherited open flow. It supplies the open service typed
 * for NAS through the overridden setter, the shared NAS close operation, and a new empty
 * NasSessionContext for each open.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasSessionOpenOperation extends AbstractSessionOpenOperation<NasSessionContext, NasFlrSession> {

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }

    @Autowired
    @Override
    protected void setSessionOpenService(SessionOpenService<NasSessionContext, NasFlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    @Override
    protected NasSessionContext newSessionOpenContext() {
        // Builds a fresh context with nothing set on each call, so open attempts never share
        // state.
        return new NasSessionContext();
    }

}
