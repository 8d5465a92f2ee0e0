/*
 * Plugs the file level recovery session types into the generic session open operation. Each open
 * gets a fresh FlrSessionContext, the matching close operation is handed back when asked for, and
 * the typed session open service is injected through the overridden setter. No state is kept here
 * beyond the injected collaborators.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Open operation for file level recovery sessions. Each open works on a new FlrSessionContext.
 */
@Component
public class FlrSessionOpenOperation extends AbstractSessionOpenOperation<FlrSessionContext, FlrSession> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    /**
     * Overridden only so that Spring autowires the typed open service into the base class.
     */
    @Autowired
    @Override
    protected void setSessionOpenService(SessionOpenService<FlrSessionContext, FlrSession> sessionOpenService) {
        super.setSessionOpenService(sessionOpenService);
    }

    @Override
    protected FlrSessionContext newSessionOpenContext() {
        return new FlrSessionContext();
    }
}
