/*
 * Closes file-level recovery sessions through the generic close operation, wired to the close
 * service bean named flrSessionCloseService.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FlrSessionCloseOperation extends AbstractSessionCloseOperation<FlrSessionContext, FlrSession> {

    /**
     * The override exists only to carry the injection annotations: the qualifier picks the
     * file-level close service by bean name, and the superclass setter stores it.
     */
    @Override
    @Autowired
    @Qualifier("flrSessionCloseService")
    protected void setSessionCloseService(SessionCloseService<FlrSessionContext, FlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }
}
